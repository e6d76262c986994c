/*
 * Tests push alarms and fetched alarms through IpcsAlarmService against a local AppServer, with a
 * fresh AppHost for each test. The constructor starts the server and configures the service with
 * run_background. It keeps that call's callback id, on which the tests read every later "alarm"
 * and "refresh" result through results and alarmsShown. A media info provider records each clip
 * the player is given, so the tests can check which sound played. After each test, the teardown
 * lets a sounding alarm finish and then stops the server.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.pelralio.ipcsn.server.AppServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Push alarms and the 60 s check, shown, sounded and spoken through IpcsAlarmService. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHandlerTest {
    private final AppServer server;
    private final AppHost host = new AppHost();
    private final String app;
    private final NotificationManager notifications;
    /**
     * Filled by the provider set in the constructor, which replaces AppHost's provider but keeps
     * the same clip length.
     */
    private final java.util.Set<DataSource> soundsPlayed = new java.util.HashSet<DataSource>();

    public AlarmHandlerTest() throws Exception {
        server = new AppServer().start();
        // The tests decode all later plug-in results from this callback id.
        app = host.exec("run_background", "[{\"smooth_server\":\"" + server.getUrl()
                + "\",\"smooth_resource\":\"alarms/\",\"smooth_token\":\"t1\"}]");
        host.deliverServiceStarts();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            soundsPlayed.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(AppHost.SOUND_MILLIS, 0);
        });
    }

    @After
    public void endAlarmAndServer() {
        // Lets a still-sounding alarm run out before the server stops; it does nothing when none
        // is sounding.
        host.playAlarmSound();
        server.stop();
    }

    static Intent push(Context context, String msg, String eventId, String sound) {
        Intent intent = new Intent(context, IpcsAlarmService.class);
        intent.setAction("HANDLEFOREGROUND_ACTION");
        intent.putExtra("notification_title", "Title");
        intent.putExtra("notification_msg", msg);
        // A push without an event id carries no event either; a test that wants an event alone
        // sets it afterwards.
        intent.putExtra("notification_event", eventId != null ? "view:alarm" : null);
        intent.putExtra("notification_event_id", eventId);
        intent.putExtra("notification_sound", sound);
        return intent;
    }

    /** Opens an alarm on the server as a tag press does. */
    private void openAlarmOnServer(String buttonId) throws Exception {
        // Posted straight to the server, bypassing the plug-in, so this is request 0 and the
        // plug-in's fetch is request 1.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "ncp/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("presstype=Button&button_id=" + buttonId + "&count=1&ipcs_id=9&address=lat:1,lng:2").getBytes("UTF-8"));
        out.close();
        connection.getInputStream().close();
    }

    private static java.util.Set<DataSource> sound(int resource) {
        // A played set equal to this one means exactly this one raw clip was played.
        return java.util.Collections.singleton(DataSource.toDataSource("android.resource://fi.solutions.smooth.lite/" + resource));
    }

    private List<JSONObject> alarmsShown() throws Exception {
        List<JSONObject> alarms = new ArrayList<JSONObject>();
        for (String message : host.messages(app)) {
            JSONObject result = new JSONObject(message);
            if (result.getString("result").equals("alarm")) alarms.add(result);
        }
        return alarms;
    }

    private List<String> results() throws Exception {
        List<String> results = new ArrayList<String>();
        for (String message : host.messages(app)) results.add(new JSONObject(message).getString("result"));
        return results;
    }

    @Test
    public void pushWithDetailsIsShownSoundedSpokenAndReachesTheApp() throws Exception {
        host.startService(push(host.app, "Fire in B", "42", "2"));
        host.idle();

        JSONObject alarm = alarmsShown().get(0);
        assertEquals("Fire in B", alarm.getString("body"));
        assertEquals("42", alarm.getString("event_id"));
        assertEquals("view:alarm", alarm.getString("event"));
        // Notification 1 is expected on the alarm channel, and notification 2 on the channel named
        // for sound class 2.
        assertEquals("smoothlite.alarm", shadowOf(notifications).getNotification(1).getChannelId());
        assertEquals("smoothlite.event2", shadowOf(notifications).getNotification(2).getChannelId());
        assertEquals(NewActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The popup's text is expected in the "ipcsalarmservice" preferences under "message".
        assertEquals("Fire in B", host.app.getSharedPreferences("ipcsalarmservice", 0).getString("message", null));

        assertEquals("Fire in B", host.playAlarmSound());
        assertEquals(sound(fi.solutions.smooth.lite.R.raw.luokka2), soundsPlayed);
        // A push with details is expected to make no server request.
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void pushWithEventButNoEventIdIsShownFromItsDetails() throws Exception {
        // The preset alarmdata must not win over the pushed text.
        ipcsnotification.setBgParam("alarmdata", "Preset");
        // Sound "9" is outside 1 to 4; notification 2 is then expected on the alarm channel.
        Intent intent = push(host.app, "Pushed text", null, "9");
        intent.putExtra("notification_event", "view:alarm");

        host.startService(intent);
        host.idle();

        assertEquals("Pushed text", alarmsShown().get(0).getString("body"));
        assertEquals("smoothlite.alarm", shadowOf(notifications).getNotification(2).getChannelId());
    }

    @Test
    public void pushWithoutDetailsIsFetchedAndShown() throws Exception {
        openAlarmOnServer("3");

        host.startService(push(host.app, null, null, null));
        host.idle();

        AppServer.Request get = server.getRequests().get(1);
        // The fetch is a GET carrying the token and reason=fcm in its query.
        assertEquals("GET /alarms/?accessToken=t1&reason=fcm", get.method + " " + get.path + "?" + get.query);
        JSONObject alarm = alarmsShown().get(0);
        assertEquals("Button press at lat:1,lng:2", alarm.getString("body"));
        assertEquals("Alarm from tag 9", alarm.getString("title"));
        assertEquals("1", alarm.getString("event_id"));
        assertEquals(1, IpcsAlarmService.getLatestAlarm());
        host.playAlarmSound();
        // The server's alarm for button 3 is expected to play luokka3.
        assertEquals(sound(fi.solutions.smooth.lite.R.raw.luokka3), soundsPlayed);
    }

    @Test
    public void sixtySecondCheckThatFindsNoOpenAlarmHidesIt() throws Exception {
        host.startService(push(host.app, "Fire in B", "42", "2"));
        host.idle();
        // The popup is built from the started intent, so the test can check that it finishes.
        NewActivity popup = Robolectric.buildActivity(NewActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
        host.playAlarmSound();

        // The check alarm's intent has no action, so null selects it; fireAlarm runs the receiver
        // directly.
        assertTrue(host.fireAlarm(null));
        host.idle();

        // The push opened no alarm on the server, so the check takes the empty-text path.
        assertEquals("refresh", results().get(results().size() - 1));
        assertNull(shadowOf(notifications).getNotification(ipcsnotification.NOTIFICATION_ID_ALARM));
        assertTrue(popup.isFinishing());
        // The check's fetch is the server's first request, since the push with details asked
        // nothing.
        assertEquals("GET", server.getRequests().get(0).method);
    }

    @Test
    public void anAlarmShownWithinFifteenSecondsIsNotShownAgain() throws Exception {
        openAlarmOnServer("1");
        host.startService(push(host.app, null, null, null));
        host.idle();

        Intent check = new Intent(host.app, IpcsAlarmService.class);
        check.setAction("HANDLE_60s_ACTION");
        host.startService(check);
        host.idle();

        // The press, the first fetch and the check's fetch make three requests, yet the repeated
        // id 1 is shown once.
        assertEquals(3, server.getRequests().size());
        assertEquals(1, alarmsShown().size());
    }

    @Test
    public void thePushedTextGoesOverTheServersText() throws Exception {
        openAlarmOnServer("1");

        host.startService(push(host.app, "Pushed text", null, null));
        host.idle();

        JSONObject alarm = alarmsShown().get(0);
        assertEquals("Pushed text", alarm.getString("body"));
        assertEquals("1", alarm.getString("event_id"));
    }

    @Test
    public void noAnswerEndsTheAlarmUnlessThePushCarriedText() throws Exception {
        // With the server gone, send returns null; without pushed text the empty-text path ends
        // the alarm.
        server.stop();
        host.startService(push(host.app, null, null, null));
        host.idle();
        assertEquals("refresh", results().get(results().size() - 1));
        assertTrue(alarmsShown().isEmpty());

        Thread.sleep(250);
        host.startService(push(host.app, "Pushed text", null, null));
        host.idle();
        JSONObject alarm = alarmsShown().get(0);
        assertEquals("Pushed text", alarm.getString("body"));
        // Pushed text shown without a reply carries no id.
        assertTrue(alarm.isNull("event_id"));
    }

    @Test
    public void aSecondPushWhileTheFirstSoundsIsReplayedWhenItEnds() throws Exception {
        host.startService(push(host.app, "First", "1", "1"));
        host.idle();
        Thread.sleep(250);
        host.startService(push(host.app, "Second", "2", "1"));
        host.idle();
        // The second push arrives while the first still sounds, so only one alarm has been shown
        // so far.
        assertEquals(1, alarmsShown().size());

        // Ending the first alarm lets the service replay the second as the next "alarm" result.
        host.playAlarmSound();

        assertEquals("Second", alarmsShown().get(1).getString("body"));
    }
}

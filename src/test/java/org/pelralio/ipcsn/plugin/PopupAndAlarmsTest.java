/*
 * Robolectric tests of the alarm popup (NewActivity) and of AlarmManager alarms that end up in the
 * plug-in or the service. openedPopup takes the next started activity, checks that it is
 * NewActivity and builds it from that very intent, so the popup shows what the plug-in sent. The
 * popup can also be updated and closed later through the static ipcsnotification calls, and idle
 * runs the work those calls queue. The alarm tests schedule through exec or the service, then fire
 * through host.fireAlarm and check the answer, the notification or the broadcasts that follow.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm popup, and the AlarmManager alarms that IpcsAlarmReceiver hands to the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PopupAndAlarmsTest {
    private final AppHost host = new AppHost();

    /**
     * The popup is built from the intent the plug-in started and taken through setup(), so its
     * views are filled in before the test reads them.
     */
    private NewActivity openedPopup() {
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NewActivity.class, started).setup().get();
    }

    /**
     * Reads the text of the view with the given id in the popup.
     */
    private static String text(NewActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void newActivityOpensThePopupAndAButtonAnswersTheCall() {
        // With buttons "Avaa,Sulje", the second label goes on the close button.
        String call = host.exec("new_activity", "[{\"message\":\"Help is coming\",\"buttons\":\"Avaa,Sulje\"}]");
        NewActivity popup = openedPopup();

        assertEquals("Help is coming", text(popup, fi.solutions.smooth.lite.R.id.message));
        assertEquals("Sulje", text(popup, fi.solutions.smooth.lite.R.id.close_button));
        assertTrue(NewActivity.isVisible());
        ((Button) popup.findViewById(fi.solutions.smooth.lite.R.id.open_button)).performClick();

        // The open button answers the new_activity call with result open, starts MainActivity and
        // finishes the popup.
        assertEquals(Collections.singletonList("{\"result\":\"open\"}"), host.messages(call));
        assertEquals("fi.solutions.smooth.lite.MainActivity", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void thePopupTakesNewTextAndCloses() {
        host.exec("new_activity", "[{\"message\":\"First\"}]");
        NewActivity popup = openedPopup();
        // With no buttons given, the open button keeps the label Open.
        assertEquals("Open", text(popup, fi.solutions.smooth.lite.R.id.open_button));

        // A second show while the popup is open replaces its message instead of finishing it; idle
        // runs the queued update.
        ipcsnotification.showNewActivity(host.app, "Second");
        host.idle();
        assertEquals("Second", text(popup, fi.solutions.smooth.lite.R.id.message));
        assertFalse(popup.isFinishing());

        // Hiding finishes the open popup once the looper has run.
        ipcsnotification.hideNewActivity(host.app);
        host.idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void pollAlarmsAnswersTimeoutWhenItsAlarmFires() {
        // poll_alarms answers nothing until its alarm fires.
        String call = host.exec("poll_alarms", "[]");
        assertTrue(host.messages(call).isEmpty());

        // The test needs fireAlarm to report that an alarm was there to fire.
        assertTrue(host.fireAlarm(null));

        assertEquals(Collections.singletonList("{\"result\":\"timeout\"}"), host.messages(call));
    }

    @Test
    public void aScheduledTrackingAlertShowsTheTrackingNotification() {
        // The stored tracking_alarm_txt becomes the text of the tracking notification.
        host.exec("setBgParam", "[\"tracking_alarm_txt\",\"Are you still tracking?\"]");
        // The arguments are the alarm name, the operation and a delay in seconds.
        String call = host.exec("scheduleNotification", "[\"trackingAlert\",\"schedule\",\"600\"]");
        assertEquals(Collections.singletonList("OK"), host.messages(call));

        assertTrue(host.fireAlarm("trackingAlert"));

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tracking alert is posted under NOTIFICATION_ID_ALARM.
        Notification notification = shadowOf(notifications).getNotification(ipcsnotification.NOTIFICATION_ID_ALARM);
        assertEquals("Are you still tracking?", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void updateMovesAndCancelDropsAScheduledAlarm() throws Exception {
        // Cordova's PluginManager answers INVALID_ACTION to an action whose execute returns false.
        assertTrue(host.plugin.execute("scheduleNotification", "[\"trackingAlert\",\"schedule\",\"600\"]",
                new CallbackContext("schedule", host.webView)));
        // Trigger time of the alarm that schedule created.
        long first = host.alarms().peekNextScheduledAlarm().triggerAtTime;

        // update adds 60 s to the existing alarm instead of scheduling a second one: it ends at
        // first + 60 × 1000 = first + 60000 ms.
        host.exec("scheduleNotification", "[\"trackingAlert\",\"update\",\"60\"]");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = host.alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(first + 60000, alarms.get(0).triggerAtTime);

        // cancel removes the alarm; its delay argument is 0.
        host.exec("scheduleNotification", "[\"trackingAlert\",\"cancel\",\"0\"]");
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theServiceAlarmsReachTheService() {
        // The service has to be running before the push can reach it.
        host.exec("run_background", "[{}]");
        host.deliverServiceStarts();
        host.startService(AlarmHandlerTest.push(host.app, "Fire", "7", "1"));

        assertTrue(host.fireAlarm(null));
        // The fired alarm reaches the service as HANDLE_60s_ACTION.
        assertEquals(Collections.singletonList("HANDLE_60s_ACTION"), host.deliverServiceStarts());
        host.playAlarmSound();

        // The refreshHeartbeat alarm sends both heartbeat broadcasts.
        assertTrue(host.fireAlarm("refreshHeartbeat"));
        List<String> broadcasts = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) broadcasts.add(intent.getAction());
        assertTrue(broadcasts.containsAll(Arrays.asList("com.google.android.intent.action.GTALK_HEARTBEAT",
                "com.google.android.intent.action.MCS_HEARTBEAT")));
        // The alarm still scheduled afterwards is an RTC_WAKEUP one.
        assertEquals(AlarmManager.RTC_WAKEUP, host.alarms().getScheduledAlarms().get(0).type);
    }
}

/*
 * Robolectric tests of IpcsAlarmService as Android and the Bluetooth plug-in start and call it.
 * The constructor starts a local AppServer, grants fine location, runs run_background with the
 * server URL, the token and the pairing texts, and delivers the service starts. The run_background
 * callback id is kept in app, because the service later sends its results to that callback.
 * bound() reaches the service through its binder, the way the Bluetooth plug-in does. The tests
 * then drive pushes, tag connection changes, location fixes and tag presses, and check
 * notifications, location requests, callback messages and the posts the server receives. The
 * server is stopped after each test.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.pelralio.ipcsn.server.AppServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** IpcsAlarmService as Android and the Bluetooth plug-in start and call it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * A fresh server for each test instance, stopped in stopServer.
     */
    private final AppServer server;
    private final AppHost host = new AppHost();
    /**
     * Callback id of run_background; results the service sends later show up under it.
     */
    private final String app;
    private final NotificationManager notifications;
    private final LocationManager locationManager;

    public ServiceTest() throws Exception {
        server = new AppServer().start();
        // Granted before the service is started.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = host.exec("run_background", "[{\"smooth_server\":\"" + server.getUrl() + "\",\"smooth_token\":\"t1\","
                + "\"paired_msg\":\"Paired\",\"pair_lost_msg\":\"Lost\",\"pair_restored_msg\":\"Found\"}]");
        host.deliverServiceStarts();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * An explicit intent to IpcsAlarmService carrying the given action; bound() passes null for no
     * action.
     */
    private Intent command(String action) {
        Intent intent = new Intent(host.app, IpcsAlarmService.class);
        intent.setAction(action);
        return intent;
    }

    /** The service as the Bluetooth plug-in reaches it, through the binder. */
    private IpcsAlarmService bound() {
        // onBind returns an IpcsAlarmBinder, and getService gives back the running service
        // instance.
        return ((IpcsAlarmService.IpcsAlarmBinder) host.service().onBind(command(null))).getService();
    }

    private String notificationText(int id) {
        // Content text of the notification posted with the given id.
        return shadowOf(shadowOf(notifications).getNotification(id)).getContentText().toString();
    }

    @Test
    public void tappingTheServiceNotificationStartsTheApp() throws Exception {
        // Sends the foreground notification's content intent; deliverServiceStarts then hands any
        // resulting service start to the service.
        shadowOf(host.service()).getLastForegroundNotification().contentIntent.send();
        host.deliverServiceStarts();

        assertEquals("fi.solutions.smooth.lite.MainActivity", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The first broadcast closes the system dialogs.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aPassPushIsAnsweredToTheApp() throws Exception {
        // A push of type pass is reported to the app's callback with its result and body.
        host.startService(AlarmHandlerTest.push(host.app, "Door opened", "pass", null));
        host.idle();

        JSONObject result = new JSONObject(host.messages(app).get(0));
        assertEquals("pass", result.getString("result"));
        assertEquals("Door opened", result.getString("body"));
        // A pass push schedules no alarm, so nothing is there to fire.
        assertFalse(host.fireAlarm(null));
    }

    @Test
    public void stopForegroundStopsAndReleasesTheWakeLock() {
        // The wake lock the service took when it started.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        host.startService(command("STOPFOREGROUND_ACTION"));

        // Stopping the foreground service tears it down and releases the wake lock.
        assertNull(host.service());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aLostTagIsShownAndARestoredOneToo() {
        // In the tests below, a second argument of 0 makes the tag lost: the status changes, the
        // lost text is shown, the popup opens and the app is told.
        bound().onBleConnectionChange(0, 0);
        host.idle();

        assertEquals("lost", ipcsnotification.getBgParam("tag_status"));
        assertEquals("Lost", notificationText(ipcsnotification.NOTIFICATION_ID_TAGPAIRED));
        assertEquals(NewActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"result\":\"tag_status_change\"}", host.messages(app).get(0));

        // A second argument of 2 restores the tag, showing the paired text and sending a second
        // message to the app.
        bound().onBleConnectionChange(0, 2);
        assertEquals("connected", ipcsnotification.getBgParam("tag_status"));
        assertEquals("Paired", notificationText(ipcsnotification.NOTIFICATION_ID_TAGPAIRED));
        assertEquals(2, host.messages(app).size());
    }

    @Test
    public void aDisconnectedTagStopsKeepAliveAndAConnectedOneStartsIt() {
        // A second argument of 102 marks the tag connected and starts keep-alive network requests
        // every 300000 ms (300 s).
        bound().onBleConnectionChange(0, 102);

        assertEquals("connected", ipcsnotification.getBgParam("tag_status"));
        assertEquals("Paired", notificationText(ipcsnotification.NOTIFICATION_ID_TAGPAIRED));
        assertEquals(300000, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        // A second argument of 100 marks the tag disconnected, removes the paired notification and
        // drops the network requests.
        bound().onBleConnectionChange(0, 100);

        assertEquals("disconnected", ipcsnotification.getBgParam("tag_status"));
        assertNull(shadowOf(notifications).getNotification(ipcsnotification.NOTIFICATION_ID_TAGPAIRED));
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // One message for each change, so two in all.
        assertEquals(2, host.messages(app).size());
    }

    @Test
    public void routeTracingPostsFixesThatMoved() throws Exception {
        // Starts tracking route 0, the same way as in PluginActionsTest.
        host.service().onPostExecute("{\"action\":\"button101\",\"result\":\"pass\",\"route_id\":\"0\"}");

        // One fix a trace interval (60 s), as the request asked for.
        host.simulateFix(60.0, 24.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // This fix is 0.00002° of latitude away (about 2 m); the post count below shows that it is
        // not sent.
        host.simulateFix(60.00002, 24.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // This fix is 0.0001° (about 11 m) from the first and is posted, so the posts are the
        // first and third fixes.
        host.simulateFix(60.0001, 24.0);

        List<AppServer.Request> posts = TagPressTest.posts(server, "/locations/");
        assertEquals(2, posts.size());
        assertEquals("auto_trace", posts.get(0).params.get("action"));
        assertEquals("0", posts.get(0).params.get("route"));
        JSONObject location = new JSONObject(posts.get(1).params.get("location"));
        assertEquals("60.0001", location.getJSONObject("coords").getString("latitude"));
        // The posted location says it is not moving.
        assertEquals("False", location.getString("is_moving"));
    }

    @Test
    public void aPressWithoutAFixIsRetriedAndPostedWithoutLocation() {
        // Two tag messages that differ only in one argument; only one post follows, with
        // transaction "2".
        host.startService(TagPressTest.tagMessage(host.app, 0x12, 0x5b, 1, 3, 2, 2, 1));
        host.startService(TagPressTest.tagMessage(host.app, 0x12, 0x5b, 2, 3, 2, 2, 1));

        // Each round fires the locationUpdate alarm with no fix available; nothing is posted
        // before the third round has run.
        for (int retry = 0; retry < 3; retry++) {
            assertTrue(TagPressTest.posts(server, "/ncp/").isEmpty());
            assertTrue(host.fireAlarm("locationUpdate"));
            assertEquals("LOCATIONUPDATE_ACTION", host.deliverServiceStarts().get(0));
            host.idle();
        }

        List<AppServer.Request> posts = TagPressTest.posts(server, "/ncp/");
        assertEquals(1, posts.size());
        assertEquals("2", posts.get(0).params.get("transaction"));
        // After the retries run out, the press is posted with zero coordinates and zero accuracy.
        assertEquals("lat:0.0,lng:0.0", posts.get(0).params.get("address"));
        assertEquals("0.0", posts.get(0).params.get("accuracy"));
    }
}

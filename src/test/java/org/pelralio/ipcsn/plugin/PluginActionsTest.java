/*
 * Robolectric tests of the plug-in's exec actions as Cordova calls them: run_background,
 * setBgParam and getBgParam, the notification and location checks, generate_alarm and execCmd, and
 * the pause and resume switch. Each test owns a fresh AppHost. The only helper asserts that a
 * callback got exactly one result and returns that result's message. The failed helper checks
 * whether the first result had ERROR status. Some tests make several calls in a row, because each
 * call's outcome depends on the state the earlier calls left behind, such as an open dialog or an
 * active route.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The plug-in's actions, called as Cordova calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private final AppHost host = new AppHost();

    @Test
    public void runBackgroundStoresSettingsAndStartsTheForegroundService() {
        // The buttons value is a comma list, and its first label becomes the first action of the
        // foreground notification.
        host.exec("run_background", "[{\"buttons\":\"Avaa,Sulje\",\"SL_IS_ACTIVE\":\"On\"}]");

        // deliverServiceStarts returns the actions of the service intents it delivered; here only
        // the foreground start is one of them.
        assertEquals(Collections.singletonList("STARTFOREGROUND_ACTION"), host.deliverServiceStarts());
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Avaa", notification.actions[0].title.toString());
        assertEquals(ipcsnotification.NOTIFICATION_ID_SERVICE, shadowOf(host.service()).getLastForegroundNotificationId());
        // Settings other than buttons are stored in the ipcsalarmservice preferences under their
        // own keys.
        assertEquals("On", host.app.getSharedPreferences("ipcsalarmservice", 0).getString("SL_IS_ACTIVE", null));
    }

    /**
     * Fails the test unless the callback got exactly one result.
     */
    private String only(String callbackId) {
        assertEquals(1, host.results(callbackId).size());
        return host.messages(callbackId).get(0);
    }

    private boolean failed(String callbackId) {
        // getStatus returns an int, so it is compared with the ordinal of ERROR.
        return host.results(callbackId).get(0).getStatus() == PluginResult.Status.ERROR.ordinal();
    }

    @Test
    public void setBgParamAndGetBgParam() {
        assertEquals("OK", only(host.exec("setBgParam", "[\"route_id\",\"12\"]")));
        assertEquals("{\"status\":\"OK\",\"key\":\"route_id\",\"value\":\"12\"}", only(host.exec("getBgParam", "[\"route_id\"]")));

        // An unknown key gives an error result rather than an empty value.
        String missing = host.exec("getBgParam", "[\"nothing\"]");
        assertEquals("key not found", only(missing));
        assertTrue(failed(missing));
        // setBgParam with a key but no value is rejected too.
        assertEquals("invalid param", only(host.exec("setBgParam", "[\"route_id\"]")));
        // An empty argument array is rejected with an error status.
        String noKey = host.exec("getBgParam", "[]");
        assertEquals("invalid param", only(noKey));
        assertTrue(failed(noKey));
    }

    @Test
    public void checkNotificationSettingsCreatesTheChannelsAndReportsALoweredOne() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("SETTINGS_OK", only(host.exec("checkNotificationSettings", "[]")));
        // The first call creates the channels; the second reports OK again and opens no dialog.
        assertEquals(7, notifications.getNotificationChannels().size());
        assertEquals("SETTINGS_OK", only(host.exec("checkNotificationSettings", "[]")));
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // The channel is registered again with low importance, so the next check finds it lowered.
        NotificationChannel lowered = notifications.getNotificationChannel("smoothlite.event3");
        lowered.setImportance(NotificationManager.IMPORTANCE_LOW);
        notifications.createNotificationChannel(lowered);

        assertEquals("SETTINGS_CHANGED", only(host.exec("checkNotificationSettings", "[]")));
        // Asked twice, it answers twice but shows only one dialog while that dialog is open.
        assertEquals("SETTINGS_CHANGED", only(host.exec("checkNotificationSettings", "[]")));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Once the dialog has been cancelled and the looper has run, the next check may show a new
        // one, so the count rises to 2.
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertEquals("SETTINGS_CHANGED", only(host.exec("checkNotificationSettings", "[]")));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkLocationSettingsAsksForPermissionThenForLocation() {
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With no location permission the check answers SETTINGS_CHANGED and requests both coarse
        // and fine location.
        assertEquals("SETTINGS_CHANGED", only(host.exec("checkLocationSettings", "[]")));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));

        // Permission granted but location off: still SETTINGS_CHANGED, now with a dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(false);
        assertEquals("SETTINGS_CHANGED", only(host.exec("checkLocationSettings", "[]")));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        shadowOf(locationManager).setLocationEnabled(true);
        // With location on, the answer is OK and no further dialog is shown.
        assertEquals("SETTINGS_OK", only(host.exec("checkLocationSettings", "[]")));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void generateAlarmAndExecCmd() {
        // A hero_gpsinterval of 120 s becomes a network request interval of 120 × 1000 = 120000 ms
        // once the route closes.
        host.exec("run_background", "[{\"hero_gpsinterval\":\"120\"}]");
        host.deliverServiceStarts();
        // A passed button101 result with route_id 0 starts route tracking, which shows up as one
        // GPS location request.
        host.service().onPostExecute("{\"action\":\"button101\",\"result\":\"pass\",\"route_id\":\"0\"}");
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        assertEquals("OK", only(host.exec("generate_alarm", "[{\"type\":\"test\"}]")));
        // Closing the route drops the GPS request and leaves the network request at the stored
        // interval.
        assertEquals("OK", only(host.exec("execCmd", "[\"closeroute\"]")));
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(120000, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        // A second closeroute still answers OK and adds no second network request.
        assertEquals("OK", only(host.exec("execCmd", "[\"closeroute\"]")));
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // Commands it does not know are answered with UNKNOWN_CMD, not with an error.
        assertEquals("UNKNOWN_CMD", only(host.exec("execCmd", "[\"reboot\"]")));
    }

    @Test
    public void pauseAndResumeSwitchInBackground() {
        // The plug-in starts out flagged as in the background; the web view's resume and pause
        // calls reach it and toggle the static flag.
        assertTrue(ipcsnotification.inBackground());
        host.webView.handleResume(true);
        assertFalse(ipcsnotification.inBackground());
        host.webView.handlePause(true);
        assertTrue(ipcsnotification.inBackground());
    }
}

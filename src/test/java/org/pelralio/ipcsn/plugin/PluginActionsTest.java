package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's actions, called as Cordova calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private final AppHost host = new AppHost();

    @Test
    public void runBackgroundStoresSettingsAndStartsTheForegroundService() {
        host.exec("run_background", "[{\"buttons\":\"Avaa,Sulje\",\"SL_IS_ACTIVE\":\"On\"}]");

        assertEquals(Collections.singletonList("STARTFOREGROUND_ACTION"), host.deliverServiceStarts());
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Avaa", notification.actions[0].title.toString());
        assertEquals(ipcsnotification.NOTIFICATION_ID_SERVICE, shadowOf(host.service()).getLastForegroundNotificationId());
        assertEquals("On", host.app.getSharedPreferences("ipcsalarmservice", 0).getString("SL_IS_ACTIVE", null));
    }
}

/*
 * Drives one session of the plug-in end to end and prints it. It starts the local server and
 * builds a fresh AppHost with location already granted. It configures the background service
 * through run_background, sets and reads one parameter, then feeds the service a push alarm and a
 * tag press. Each result the plug-in sends the app is printed as it arrives, and the requests the
 * server recorded are printed last. The finally block stops the server even when a step throws.
 */
package org.pelralio.ipcsn.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.plugin.IpcsAlarmService;
import org.pelralio.ipcsn.server.AppServer;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Cordova app's and Android's part for the plug-in against the server
 * stand-in, and prints what the plug-in sends to the app and what the server gets. Not run by the
 * test command; the README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer().start();
        try {
            AppHost host = new AppHost();
            // Granted before any action runs; simulateFix later only feeds fixes and grants
            // nothing.
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            System.out.println("== run_background, server at " + server.getUrl());
            // The single JSON argument carries the server URL, resource and token the service
            // uses, plus display texts keyed by name.
            host.exec("run_background", "[{\"smooth_server\":\"" + server.getUrl() + "\",\"smooth_resource\":\"alarms/\","
                    + "\"smooth_token\":\"example-token\",\"SL_IS_ACTIVE\":\"Alarms are on\",\"buttons\":\"Open,Close\","
                    + "\"paired_msg\":\"Tag paired\",\"pair_lost_msg\":\"Tag lost\",\"pair_restored_msg\":\"Tag found again\"}]");
            // exec only leaves the service start queued on the shadow application; this hands it
            // to IpcsAlarmService without running the main looper.
            host.deliverServiceStarts();

            System.out.println("== setBgParam and getBgParam");
            host.exec("setBgParam", "[\"hero_gpsinterval\",\"120\"]");
            // The getBgParam reply is printed by AppHost's sendPluginResult override as it reaches
            // the app.
            host.exec("getBgParam", "[\"hero_gpsinterval\"]");

            System.out.println("== a push alarm with details");
            Intent push = new Intent(host.app, IpcsAlarmService.class);
            push.setAction("HANDLEFOREGROUND_ACTION");
            push.putExtra("notification_title", "Fire alarm");
            push.putExtra("notification_msg", "Fire in building B, leave now");
            push.putExtra("notification_event", "view:alarm");
            push.putExtra("notification_event_id", "1001");
            push.putExtra("notification_sound", "2");
            // startService calls onStartCommand directly; idle then runs the posted AsyncTask
            // result and any service starts that it causes.
            host.startService(push);
            host.idle();
            // Prints null when no text-to-speech engine is sounding.
            System.out.println("spoken: " + host.playAlarmSound());

            System.out.println("== a tag press with a GPS fix");
            Intent press = new Intent(host.app, IpcsAlarmService.class);
            press.setAction("HANDLE_BUTTON_ACTION");
            // Raw message bytes, handed to the service as the "content" extra.
            press.putExtra("content", new byte[] { 0x12, 0x5b, 0x07, 0x03, 0x02, 0x01, 0x01 });
            host.startService(press);
            // simulateFix also idles, so work triggered by the fix runs before the server's
            // requests are printed.
            host.simulateFix(60.1699, 24.9384);

            System.out.println("== the server got");
            for (AppServer.Request request : server.getRequests()) System.out.println("  " + request);
        } finally {
            server.stop();
        }
    }
}

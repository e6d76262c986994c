/*
 * Runs IpcsAlarmService under Robolectric, feeding it tag messages as Intents and checking what
 * reaches a local AppServer and whether a GPS fix is asked for. Each test gets a new instance, so
 * the constructor builds the shared state every time: a fresh server, fine-location permission, a
 * run_background call that points the plug-in at that server with token t1, and the delivered
 * service starts. A test then sends a message with startService. It either answers the location
 * request with simulateFix or just lets the host idle, and then reads the requests the server
 * recorded.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.pelralio.ipcsn.server.AppServer;
import org.robolectric.RobolectricTestRunner;

/** The tag's Bluetooth messages, as the Bluetooth plug-in hands them to IpcsAlarmService. */
@RunWith(RobolectricTestRunner.class)
public class TagPressTest {
    private final AppServer server;
    private final AppHost host = new AppHost();
    private final String app;

    public TagPressTest() throws Exception {
        server = new AppServer().start();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The value returned here is later passed to host.messages to read the results sent back
        // for this call, as in the route test.
        app = host.exec("run_background", "[{\"smooth_server\":\"" + server.getUrl() + "\",\"smooth_token\":\"t1\"}]");
        host.deliverServiceStarts();
    }

    /**
     * Each instance starts its own server on a free port, so stopping it after every test keeps
     * servers from piling up across tests.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Taking ints lets callers write byte values as plain literals, and the cast keeps only the
     * low eight bits, so 0xFF would arrive as -1.
     */
    static Intent tagMessage(Context context, int... bytes) {
        byte[] content = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) content[i] = (byte) bytes[i];
        Intent intent = new Intent(context, IpcsAlarmService.class);
        intent.setAction("HANDLE_BUTTON_ACTION");
        intent.putExtra("content", content);
        return intent;
    }

    /**
     * Matches the path exactly and keeps the server's arrival order. Callers' get(0) fails with
     * IndexOutOfBoundsException when nothing was posted there.
     */
    static List<AppServer.Request> posts(AppServer server, String path) {
        List<AppServer.Request> posts = new ArrayList<AppServer.Request>();
        for (AppServer.Request request : server.getRequests()) if (request.path.equals(path)) posts.add(request);
        return posts;
    }

    /**
     * Only GPS-provider requests are seen here. The fused-location stub sends high-accuracy
     * requests to GPS and others to the network provider.
     */
    private boolean locationRequested() {
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        return !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void aPressReachesTheServerWithItsLocation() {
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 2, 1, 1));
        host.simulateFix(60.5, 24.25);

        // The expected map ties the bytes to fields: 0x12 gives ipcs_id 18, 7 the transaction, 3
        // the devicetype, and the last three bytes 2, 1, 1 give sensor, button_id and count, and
        // together in hex the sensordata 020101.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("ipcs_id", "18");
        expected.put("devicetype", "3");
        expected.put("sensordata", "020101");
        expected.put("transaction", "7");
        expected.put("sensor", "2");
        expected.put("button_id", "1");
        expected.put("count", "1");
        expected.put("button_type", "button");
        expected.put("presstype", "Button");
        expected.put("address", "lat:60.5,lng:24.25");
        expected.put("accuracy", "10.0");
        AppServer.Request post = posts(server, "/ncp/").get(0);
        assertEquals(expected, post.params);
        // The token t1 given to run_background is expected both as the accessToken query and as
        // the Basic authorization header.
        assertEquals("accessToken=t1", post.query);
        assertEquals("Basic t1", post.authorization);
    }

    @Test
    public void doublePressesOpenAndCloseARoute() {
        host.exec("setBgParam", "[\"hero_gpsinterval\",\"120\"]");
        // A last byte of 2 instead of 1 is what turns the press into Double. The server stub
        // answers the first Double with a created route 1 and the next with that route closed.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 1, 3, 2, 1, 2));
        host.simulateFix(60.5, 24.25);
        assertEquals("Double", posts(server, "/ncp/").get(0).params.get("presstype"));
        assertEquals("1", ipcsnotification.getBgParam("route_id"));

        // Transaction 2 differs from the first press's 1, so the repeat block tested below does
        // not stop this second press.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 2, 3, 2, 1, 2));
        host.simulateFix(60.5, 24.25);

        assertEquals("0", ipcsnotification.getBgParam("route_id"));
        List<String> results = host.messages(app);
        assertTrue(results.containsAll(Arrays.asList("{\"result\":\"trace_on\"}", "{\"result\":\"trace_off\"}")));
    }

    @Test
    public void aButtonDownOnlyWakes() {
        // Only the fifth byte differs from a posted press, 1 here against 2, and with it neither a
        // location request nor any post follows.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 1, 1, 1));
        host.idle();

        assertFalse(locationRequested());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void aNineByteMessagePostsTheBattery() {
        // Nine bytes take the tag-info path: the bytes after the three zeros are read as battery
        // 85 and state 1, and no location is requested.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 0, 0, 0, 85, 1));
        host.idle();

        AppServer.Request post = posts(server, "/tag_info/").get(0);
        assertEquals("85", post.params.get("battery"));
        assertEquals("1", post.params.get("state"));
        assertEquals("18", post.params.get("ipcs_id"));
        assertFalse(locationRequested());
    }

    @Test
    public void aTransactionRepeatedWithinThreeMinutesIsBlocked() {
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 2, 1, 1));
        host.simulateFix(60.5, 24.25);
        // The same transaction 7 is sent twice in a row, and only the first produces a post.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 2, 1, 1));
        host.simulateFix(60.5, 24.25);

        assertEquals(1, posts(server, "/ncp/").size());
    }

    @Test
    public void aShortMessageDoesNothing() {
        // Six bytes, one short of a press, produce neither a location request nor a post.
        host.startService(tagMessage(host.app, 0x12, 0x5b, 7, 3, 2, 1));
        host.idle();

        assertFalse(locationRequested());
        assertTrue(server.getRequests().isEmpty());
    }
}

/*
 * Robolectric tests that drive the plug-in's sendsms action and its makeCall method through
 * AppHost, and check the result on the shadow SmsManager and on the intents of the started
 * activities. Each test gets a host whose constructor has already run run_background and delivered
 * its service starts, set the SIM to ready, turned on the messaging feature and cleared any
 * earlier SMS. answerPermission plays the user's part in the permission dialog: it reads the
 * activity's last request, may grant the permission, and then feeds the answer back through
 * cordova.onRequestPermissionResult so the plug-in can go on.
 */
package org.pelralio.ipcsn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelralio.ipcsn.example.AppHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/** Calls, SMS and the call state, through the plug-in as Cordova calls it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDialerTest {
    /**
     * The sendsms arguments as Cordova passes them, a JSON array holding one object with the
     * number and the message body.
     */
    private static final String SMS = "[{\"phonenumber\":\"0401234567\",\"messagebody\":\"Help me\"}]";
    private final AppHost host = new AppHost();
    /**
     * The telephony service on which the tests set the SIM state and the call state.
     */
    private final TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * JUnit builds a new instance for each test, so every test starts from this fresh setup.
     */
    public PhoneDialerTest() {
        host.exec("run_background", "[{}]");
        host.deliverServiceStarts();
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Without this, an SMS from an earlier test could make the assertNull checks fail.
        sms().clearLastSentTextMessageParams();
    }

    /**
     * Runs after every test, including one whose assertions failed.
     */
    @After
    public void endAlarm() {
        host.playAlarmSound();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The user answers the permission dialog that the plug-in opened. */
    private void answerPermission(AppHost host, String permission, boolean granted) throws Exception {
        // Precondition: the plug-in must already have asked for a permission, or request is null
        // and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant is made before the result is delivered, so a permission check inside the
        // callback sees it as granted.
        if (granted) shadowOf(host.app).grantPermissions(permission);
        // Passing the request's own code lets Cordova route the answer to the plug-in that asked.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    /** The call or dialer that was started, past the permission dialog. */
    private String startedCall() {
        // Consumes started activities until one has a data URI, so the permission dialog is
        // skipped; returns e.g. "android.intent.action.CALL tel:112", or null when none is left.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        while (intent != null && intent.getData() == null) intent = shadowOf(host.app).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void sendsmsSendsTheMessage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS);
        String call = host.exec("sendsms", SMS);

        // Exactly one result reached this call's callback.
        assertEquals(Collections.singletonList("{\"result\":\"SMS_SENT\"}"), host.messages(call));
        assertEquals("0401234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Help me", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void aSimThatIsNotReadyAnswersCheckSim() {
        // Overrides the ready state set in the constructor.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS);

        String call = host.exec("sendsms", SMS);

        assertEquals(Collections.singletonList("{\"result\":\"CHECK_SIM\"}"), host.messages(call));
        // Nothing was handed to the SmsManager.
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void withoutThePermissionItAsksAndGrantingSendsTheTextAsWritten() throws Exception {
        // The JSON-escaped quotes parse to Say "help" now; the test checks they survive the
        // permission round trip unchanged.
        host.exec("sendsms", "[{\"phonenumber\":\"0401234567\",\"messagebody\":\"Say \\\"help\\\" now\"}]");
        // With no permission, nothing is sent until the dialog is answered.
        assertNull(sms().getLastSentTextMessageParams());

        answerPermission(host, Manifest.permission.SEND_SMS, true);

        assertEquals("0401234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Say \"help\" now", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void makeCallCallsOrAsksAndARefusalOpensTheDialer() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        host.plugin.makeCall("112");
        assertEquals(Intent.ACTION_CALL + " tel:112", startedCall());

        // From here on the permission is revoked, so makeCall has to ask again.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        host.plugin.makeCall("113");
        // While the dialog is open, no activity with a call URI has started.
        assertNull(startedCall());
        // A refusal still leads to a number: the plug-in falls back to the dialer, which needs no
        // permission.
        answerPermission(host, Manifest.permission.CALL_PHONE, false);
        assertEquals(Intent.ACTION_DIAL + " tel:113", startedCall());
    }

    @Test
    public void makeCallBeforeRunBackgroundAsksAndGrantingCallsThatNumber() throws Exception {
        // A host on which run_background never ran, to show that makeCall does not depend on it.
        AppHost beforeRunBackground = new AppHost();
        beforeRunBackground.plugin.makeCall("112");
        answerPermission(beforeRunBackground, Manifest.permission.CALL_PHONE, true);
        assertEquals(Intent.ACTION_CALL + " tel:112", startedCall());
    }

    @Test
    public void aCallInProgressLowersAnAlarmsVolume() {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The call is already off-hook before the alarm push arrives.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        host.startService(AlarmHandlerTest.push(host.app, "Fire", "7", "1"));
        host.idle();

        // The music stream ends at SmoothTTS.VOLUME_INCALL.
        assertEquals(SmoothTTS.VOLUME_INCALL, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

package org.pelralio.ipcsn.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Calls, SMS and the phone's call state.
 */
public class PhoneDialer {
    private static final String TAG = "SmoothLite-PhoneDialer";
    /** The call state last reported to enablePhoneStateListener's listener. */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;

    private Context context;

    public PhoneDialer() {
    }

    public PhoneDialer(Context context) {
        this.context = context;
    }

    public void makeCall(String number) {
        startDialing(Intent.ACTION_CALL, number);
    }

    /** Opens the dialer with the number, which needs no permission. */
    public void makeDial(String number) {
        startDialing(Intent.ACTION_DIAL, number);
    }

    private void startDialing(String action, String number) {
        Intent intent = new Intent(action, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns false when the SIM is not ready. Without the SEND_SMS permission it asks for it
     * through the plug-in, whose permission result sends the message.
     */
    public boolean sendSMS(String number, String text) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            Log.e(TAG, "sendSMS: SIM not ready");
            return false;
        }
        ipcsnotification plugin = ipcsnotification.getInstance();
        if (!plugin.cordova.hasPermission(Manifest.permission.SEND_SMS)) {
            plugin.cordova.requestPermission(plugin, ipcsnotification.PERMISSION_REQUEST_SEND_SMS, Manifest.permission.SEND_SMS);
            return true;
        }
        SmsManager smsManager = SmsManager.getDefault();
        // The first count is the number of messages that the text needs.
        if (SmsMessage.calculateLength(text, false)[0] > 1) {
            ArrayList<String> parts = smsManager.divideMessage(text);
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(number, null, text, null, null);
        }
        return true;
    }

    public void enablePhoneStateListener(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                callState = state;
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static boolean isCallActive() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }
}

/*
 * Connects a Cordova JavaScript layer to Android system services. execute dispatches action
 * strings to handlers that schedule AlarmManager broadcasts to IpcsAlarmReceiver, start or stop
 * IpcsAlarmService, post notifications, request location updates and permissions, and send SMS or
 * calls through PhoneDialer. Almost all state is static, so the receiver, the service and
 * NewActivity share the callback contexts, parameter arrays and location clients with the plugin
 * instance. Parameters are looked up first in the JSON arrays passed in from JavaScript and then
 * in a private SharedPreferences file, so values outlive the WebView. pluginContext must be set,
 * by execute or setContext, before the preference helpers work; without it every read returns an
 * empty string and every write is dropped.
 */
package org.pelralio.ipcsn.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evothings.BLE;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import fi.solutions.smooth.lite.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin entry point. Only the instance methods need the Cordova objects. Receivers and
 * services call the static helpers directly, and they use getInstance to reach the live instance.
 */
public class ipcsnotification extends CordovaPlugin {
    private static final String TAG = "SmoothLite-plugin";

    /**
     * Ids passed to notify. Posting again with the same id replaces the notification already
     * shown, so all notifications that map to one id replace each other.
     */
    public static int NOTIFICATION_ID_SERVICE = 1; // Service
    public static int NOTIFICATION_ID_ALARM = 2; // Alarm
    public static int NOTIFICATION_ID_REMINDER = 3; // Reminder
    public static int NOTIFICATION_ID_TAGPAIRED = 4; // Tag paired
    /**
     * Request code for the tap PendingIntent. A fixed code with FLAG_UPDATE_CURRENT means each new
     * notification rewrites the extras of the one shared PendingIntent, including the onTap extra
     * of earlier notifications.
     */
    private static int INTENT_CODE_NOTIFICATION = 10;
    /**
     * Values for the sound argument of showNotification. Together with the class numbers 1 to 4,
     * these choose both the notification id and the channel.
     */
    public static int SOUND_ID_NONE = 0; // No sound
    public static int SOUND_ID_REMINDER = 10; // Reminder
    public static int SOUND_ID_TAGPAIRED = 11; // Tag paired
    public static int SOUND_ID_TAGUNPAIRED = 12; // Tag unpaired

    private static final int ACTIVITY_REQUEST_NOTIFICATION_SETTINGS = 1;
    /**
     * Request codes passed to cordova.requestPermission(s). onRequestPermissionResult uses them to
     * tell the pending requests apart.
     */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    public static final int PERMISSION_REQUEST_SEND_SMS = 3;

    /**
     * Application context taken from the first execute call, or replaced through setContext. While
     * it is null, isActive returns false and the preference helpers do nothing.
     */
    private static Context pluginContext;
    /**
     * WebView context taken in initialize. The AlertDialogs are built on it rather than on the
     * application context, because a dialog needs a context tied to a window.
     */
    private static Context viewContext;
    /**
     * Starts true and becomes false only after the first onResume.
     */
    private static boolean inBackground = true;
    /**
     * Callback of the latest new_activity or sendsms call. sendResult(String) prefers it over the
     * foreground callback.
     */
    private static CallbackContext callbackContext;
    private static CallbackContext alarmCallbackContext;
    /**
     * Arguments of the latest new_activity or sendsms call. getParam searches them before
     * bgParams.
     */
    private static JSONArray args;
    /**
     * Array of single-key objects. setBgParam, sendsms and makeCall append to it rather than
     * replace entries, so one key can appear several times. Lookups keep the last match, so the
     * newest entry wins.
     */
    private static JSONArray bgParams;
    /**
     * Callback of run_background. Results go to it with keepCallback set, so one JavaScript
     * callback receives every later result.
     */
    private static CallbackContext foregroundCallbackContext;
    /**
     * When it is non-null, a denied location permission is reported to it once as an error, and
     * then it is cleared.
     */
    private static CallbackContext settingsCallbackContext;
    /**
     * Makes showNotification run checkNotificationSettings at most once per process.
     */
    private static boolean mNotificationSettingsChecked = false;
    /**
     * Shared by getLocation and the trace requests. When it is null, those methods create it from
     * the service passed in.
     */
    private static FusedLocationProviderClient fusedLocationClient;

    // Location data
    private static Location mLastLocation;
    /**
     * The callback and request of the continuous request started by getLocation.
     * removeLocationUpdates stops them.
     */
    private static LocationCallback mLocationCallback;
    private static LocationRequest mLocationRequest;
    /**
     * True from the moment getLocation starts its request until removeLocationUpdates. While it is
     * true, getLocation only hands back mLastLocation.
     */
    private static boolean mLocationEnabled= false;
    /**
     * Last fix that isUsableLocation accepted. An AUTO_TRACE start resets it to null, so the next
     * fix is always reported.
     */
    private static Location mLastReportedLocation;

    /**
     * Maps a trace type such as KEEP_ALIVE or AUTO_TRACE to its active callback. Because of this
     * map, disableTraceLocationing can stop one type without touching the others.
     */
    private static HashMap<String, LocationCallback> mLocationCallbackMap = new HashMap<String, LocationCallback>();

    /**
     * Set in initialize, so getInstance returns null until Cordova has created the plugin.
     */
    private static ipcsnotification myInstance;

    // BLE manager
    private static BLE myBle;

    public static final int EVENT_TYPE_DEFAULT = 1000;
    public static final int EVENT_TYPE_NOTIFICATION = 1001;
    /**
     * Gates checkNotificationSettings together with the Android O check.
     */
    public static final boolean ALLOW_NOTIFICATION_CHANNELS = true; // set true for Oreo Channels

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The static field is assigned through this. Every instance overwrites the one shared
        // value.
        this.viewContext = webView.getContext();
        myInstance = this;
    }

    public static ipcsnotification getInstance() {
        return myInstance;
    }

    /**
     * Executes the request and returns PluginResult.
     * @param action The action to execute
     * @param args JSONArray of arguments for the plugin
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True when the action was valid, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // The application context outlives the activity, which is why it is kept in the static
        // pluginContext.
        Context cntx = cordova.getActivity().getApplicationContext();

        Log.d(TAG, "execute action " + action);

        // Only the first call sets the context. Later calls leave any value from setContext in
        // place.
        if (pluginContext==null) pluginContext = cntx;

        // Stores the callback and arguments so that getParam and sendResult can use them later.
        // Then wakes the screen and opens NewActivity.
        if (action.equals("new_activity")) {
            this.callbackContext = callbackContext;
            this.args = args;
            ipcsnotification.wakeUp(cntx);
            ipcsnotification.openNewActivity(cntx);
            return true;
        }

        // One-shot alarm in 60 seconds with source "main". handleAlarm sends its result to
        // alarmCallbackContext with keepCallback set.
        if (action.equals("poll_alarms")) {
            this.alarmCallbackContext = callbackContext;
            ipcsnotification.startAlert(cntx, 60, "main");
            return true;
        }

        // Keeps the arguments in memory and also copies each key into preferences, so the service
        // can read them after the WebView is gone. Then starts the service.
        if (action.equals("run_background")) {
            this.foregroundCallbackContext = callbackContext;
            this.bgParams = args;
            storeParams(args);
            startIpcsService();
            return true;
        }

        if (action.equals("setBgParam")) {
            // Needs a key and a value. Both branches call success, so JavaScript tells them apart
            // only by the message text.
            if ( args.length() > 1 ) {
                setBgParam(args.getString(0), args.getString(1));
                callbackContext.success("OK");
            } else {
                callbackContext.success("invalid param");
            }
            return true;
        }

        if (action.equals("getBgParam")) {
            if ( args.length() > 0 ) {
                String sKey = args.getString(0);
                String sValue = getBgParam(sKey);
                Log.d(TAG, "getBgParam " + sKey);
                // This fixed sentinel value is treated as if the key were missing, so the caller
                // gets "key not found".
                if (sValue.equals("EB6B9BEACE9EC1235F1E5A5C103297275E3F8F0D")) sValue = null;
                // getBgParam returns an empty string for a key it finds nowhere, so an absent key
                // also ends in the error branch.
                if ( sValue!=null && sValue.length() > 0 ) {
                    JSONObject jsonResult = new JSONObject();
                    try {
                        jsonResult.put("status", "OK");
                        jsonResult.put("key", sKey);
                        jsonResult.put("value", sValue);
                    } catch (JSONException e) {
                        Log.d(TAG,"This should never happen");
                    }
                    callbackContext.success(jsonResult);
                }
                else {
                    callbackContext.error("key not found");
                }
            } else {
                callbackContext.error("invalid param");
            }

            return true;
        }

        if (action.equals("checkNotificationSettings")) {
            // True means an event channel was found with lowered importance and the settings
            // dialog was opened.
            Boolean bResult = checkNotificationSettings();
            if (bResult) callbackContext.success("SETTINGS_CHANGED");
            else callbackContext.success("SETTINGS_OK");
            return true;
        }

        if (action.equals("scheduleNotification")) {
            // Arguments in order are the alarm action text, the task ("schedule", "update" or
            // "cancel") and the seconds as a string.
            ipcsnotification.scheduleNotification(args.getString(0), args.getString(1), args.getString(2));
            callbackContext.success("OK");
            return true;
        }

        if (action.equals("checkLocationSettings")) {
            // True means a permission request is pending or the location-off dialog was shown.
            Boolean bResult = checkApplicationLocationPermission();
            if (bResult) callbackContext.success("SETTINGS_CHANGED");
            else callbackContext.success("SETTINGS_OK");
            return true;
        }

        if (action.equals("generate_alarm")) {
            Log.d(TAG, "GOT CMD HERO generate_alarm");
            generateAlarm(args);
            callbackContext.success("OK");
            return true;
        }

        if (action.equals("execCmd")) {
            String cmd = args.getString(0);
            Log.d(TAG, "GOT CMD HERO execCmd"+cmd);
            // Stops the high-accuracy AUTO_TRACE request and restarts a KEEP_ALIVE request. Its
            // interval in seconds comes from hero_gpsinterval, which must parse as an integer. A
            // value of 0 or less makes enableTraceLocationing return without a request.
            if ( cmd.equals("closeroute") ) {
                // stop route tracing
                disableTraceLocationing("AUTO_TRACE");
                // set keep-alive interval for route tracing
                if (ipcsnotification.fusedLocationClient != null)
                    enableTraceLocationing(null,"KEEP_ALIVE",Integer.parseInt(getBgParam("hero_gpsinterval")),0);
                callbackContext.success("OK");
            }
            else callbackContext.success("UNKNOWN_CMD");

            return true;
        }

        if (action.equals("sendsms")) {
            // Redirect action from JS
            this.callbackContext = callbackContext;
            this.args = args;
            // getParam checks the call's arguments first and then the background parameters.
            String sNumber = getParam("phonenumber");
            String sText = getParam("messagebody");
            Log.d(TAG, "GOT CMD sendSMS " + sNumber + " " + sText);
            // Copies the number and text into bgParams because the SEND_SMS branch of
            // onRequestPermissionResult reads them back through getBgParam. If bgParams is null,
            // this call's argument array becomes bgParams.
            if (bgParams != null) {
                try {
                    JSONObject param = new JSONObject().put("phonenumber", sNumber);
                    bgParams.put( param );
                    param = new JSONObject().put("messagebody", sText);
                    bgParams.put( param );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else bgParams = args;

            // The outcome reaches JavaScript through sendResult, which prefers the callbackContext
            // just stored.
            sendSMS(sNumber, sText);
            return true;
        }

        return false;
    }

    /**
     * Called when the activity goes to the background.
     * @param multitasking		Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onPause(boolean multitasking) {
        // Read by receivers and services through the static inBackground() method.
        inBackground = true;
    }

    /**
     * Called when the activity will start interacting with the user.
     * @param multitasking		Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onResume(boolean multitasking) {
        inBackground = false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults ) throws JSONException{

        // Location request. A grant continues to the system location check, which may show its own
        // dialog.
        if (PERMISSION_REQUEST_COARSE_LOCATION == requestCode) {
            // Check for permission and check settings...
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkSystemLocationSetting();
            } else {
                if (settingsCallbackContext != null) {
                    settingsCallbackContext.error("Location permission not granted");
                    settingsCallbackContext = null;
                }
            }
        }
        else
        if (PERMISSION_REQUEST_CALL_PHONE == requestCode) {
            // The number was placed in bgParams by makeCall before it asked. A grant places the
            // call directly; a denial opens the dialer with the number filled in.
            String sNumber = getBgParam("phonenumber");
            PhoneDialer phoneDialer = new PhoneDialer(cordova.getActivity());
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                phoneDialer.makeCall(sNumber);
            }
            else phoneDialer.makeDial(sNumber);
        }
        else
        if (PERMISSION_REQUEST_SEND_SMS == requestCode) {
            // Resends using the number and text that sendsms stored in bgParams.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSMS(getBgParam("phonenumber") , getBgParam("messagebody"));
            } else {
                ipcsnotification.sendResult("PERMISSION_NOT_GRANTED");
            }
        }
    }


    public static boolean isPopupVisible() {
        return NewActivity.isVisible();
    }
    /**
     * If NewActivity is visible, its text is updated by broadcast. Otherwise the text is stored
     * under "message" in preferences before a new NewActivity is launched.
     */
    public static void showNewActivity(Context context, String sText) {
        if (isPopupVisible()) {
            updateNewActivity(context, sText);
        } else {
            updatePreference("message", sText);
            openNewActivity(context);
        }
    }
    public static void openNewActivity(Context context) {
        Intent i = new Intent(context, NewActivity.class);
        // Starting an activity from a non-activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    public static void hideNewActivity(Context context) {
        Intent intent = new Intent(context, NewActivity.class);
        intent.setAction("finish_activity");
        // A LocalBroadcastManager broadcast reaches only receivers registered with it in this
        // process. The receiver in NewActivity is matched by its action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, " hideNewActivity: ");
    }
    public static void updateNewActivity(Context context, String sText) {
        Intent intent = new Intent(context, NewActivity.class);
        intent.setAction("update_activity");
        intent.putExtra("message",sText);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, " updateNewActivity: ");
    }


    /**
     * Turns the screen on and lifts the keyguard when the device is not interactive. Below API 22,
     * interactive stays true, so nothing is done there.
     */
    public static void wakeUp(Context context) {
        boolean interactive = true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            interactive = pm.isInteractive();

        if (!interactive) {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ipcsnotification");
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on. The 15000 ms
            // timeout releases the lock on its own, so nothing has to release it.
            wl.acquire(15000);
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("ipcsnotification");
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Launches this package's MainActivity. The cdvStartInBackground extra is passed so the
     * Cordova app can start without coming to the front.
     */
    public static void startApp(Context cntx) {
        String pkgName = cntx.getPackageName();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName(pkgName, pkgName + ".MainActivity");
        mainIntent.setComponent(cn);

        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        mainIntent.addFlags(flags);
        mainIntent.putExtra("cdvStartInBackground", true);

        cntx.startActivity(mainIntent);
    }

    /**
     * Schedules one broadcast to IpcsAlarmReceiver timeoutSeconds from now; for example, 60 gives
     * now + 60000 ms. Extras are not part of PendingIntent matching and flag 0 does not update
     * them, so a call made while an earlier one is pending reuses the earlier extras. The product
     * is an int, so it stays valid only below about 2147483 seconds.
     */
    public static void startAlert(Context cntx, int timeoutSeconds, String source) {
        Intent alarmIntent = new Intent(cntx, IpcsAlarmReceiver.class);
        alarmIntent.putExtra("single_instance", true);
        alarmIntent.putExtra("timeout", timeoutSeconds);
        alarmIntent.putExtra("source", source);
        PendingIntent pi = PendingIntent.getBroadcast(cntx, 234, alarmIntent, 0);
        AlarmManager am = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        // On Android M and later, setExactAndAllowWhileIdle lets the alarm fire on time even in
        // Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutSeconds * 1000, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutSeconds * 1000, pi);
        }
    }

    /**
     * A result for new_activity or sendsms. With callbackContext set, it sends a one-shot JSON
     * string with sText placed between the quotes as it is. Otherwise it falls back to the
     * keep-alive foreground callback. With neither set, the result is dropped.
     */
    public static void sendResult(String sText) {
        try {
            if (ipcsnotification.callbackContext != null)
                ipcsnotification.callbackContext.success("{\"result\":\"" + sText + "\"}");
            else
            if (foregroundCallbackContext != null)
                sendResult(sText, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"result": sType} to the run_background callback, adding "content" only when sContent
     * is non-null. keepCallback keeps the callback open for later results.
     */
    public static void sendResult(String sType, String sContent) {
        try {
            if (foregroundCallbackContext != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", sType);
                    if (sContent!=null) data.put("content", sContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                result.setKeepCallback(true);
                foregroundCallbackContext.sendPluginResult(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a prebuilt object to the run_background callback and keeps the callback open.
     */
    public static void sendResult( JSONObject data) {
        try {
            if (foregroundCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                result.setKeepCallback(true);
                foregroundCallbackContext.sendPluginResult(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every object in args, so the last object with the key wins. A non-object entry throws
     * and ends the scan, keeping any earlier match. Falls back to getBgParam when nothing is
     * found.
     */
    public static String getParam(String key) {
        String sValue = null;

        if (args != null) {

            try {
                for (int n = 0; n < ipcsnotification.args.length(); n++) {
                    JSONObject data = ipcsnotification.args.getJSONObject(n);

                    if (data.has(key)) {
                        sValue = data.getString(key);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sValue==null) sValue = getBgParam(key);
        return sValue;
    }

    /**
     * Same last-match scan over bgParams, then falls back to preferences. Because getPreference
     * returns "" for a missing key, this method gives an empty string rather than null when the
     * key is nowhere.
     */
    public static String getBgParam(String key) {
        String sValue = null;

        if (bgParams!=null) {

            try {
                for (int n = 0; n < ipcsnotification.bgParams.length(); n++) {
                    JSONObject data = ipcsnotification.bgParams.getJSONObject(n);

                    if (data.has(key)) {
                        sValue = data.getString(key);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sValue==null) sValue = getPreference(key);
        return sValue;
    }

    /**
     * Always writes preferences first. Returns 0 when the pair was also appended to bgParams, and
     * 1 when bgParams was null so only preferences hold it. Appending rather than replacing means
     * the newest entry shadows older ones during lookup.
     */
    public static int setBgParam(String key, String value) {
        // Force set to preferences
        updatePreference(key, value);

        if ( ipcsnotification.bgParams!=null ) {
            try {
                JSONObject param = new JSONObject().put(key, value);
                ipcsnotification.bgParams.put( param );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        return 1;
    }


    /**
     * With bForce, only preferences are written. getBgParam reads bgParams before preferences, so
     * an older in-memory value for the key still wins.
     */
    public static void setBgParam(String key, String value, boolean bForce) {
        if (bForce) {
            updatePreference(key, value);
        } else {
            setBgParam(key, value);
        }
    }


    /**
     * Alarm management
     */
    public static void handleAlarm(String sText, Context cntx, Intent intent ) {
        try {
            boolean bSingle = intent.getBooleanExtra("single_instance", true);
            String sSource = intent.getStringExtra("source");

            if (bSingle) {

                // The 60-second poll started by poll_alarms. The result is kept open so the same
                // JavaScript callback gets every poll.
                if ( sSource!= null && sSource.equals("main") ) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("result", sText);
                    } catch (JSONException e) {
                        Log.e("CONSOLE", "In handleAlarm exception " + e.getMessage());
                        alarmCallbackContext.error(e.getMessage());
                        return;
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                    result.setKeepCallback(true);

                    if (alarmCallbackContext!=null)
                        alarmCallbackContext.sendPluginResult(result);
                }
                else
                if ( intent.getAction()!=null && intent.getAction().equals("trackingAlert") ) {
                    ipcsnotification.wakeUp(cntx);
                    showNotification(cntx, "Smooth Lite", getPreference("tracking_alarm_txt"), SOUND_ID_NONE);
                    SmoothTTS.vibrateAndBeep(cntx, 2000L);
                } else {
                    // Other single-instance alarms, including those from scheduleNotification, are
                    // handed to the service as HANDLE_60s_ACTION. This uses pluginContext, not the
                    // receiver's context.
                    Intent serviceIntent = new Intent(pluginContext, IpcsAlarmService.class);
                    serviceIntent.setAction("HANDLE_60s_ACTION");
                    pluginContext.startService(serviceIntent);
                }
            } else {

                if (intent.getAction().equals("refreshHeartbeat")) {
                    Log.i("CONSOLE", "In handleAlarm refreshHeartbeat");
                    refreshHeartbeat(cntx);
                }
                else
                if (intent.getAction().equals("locationUpdate")) {
                    Log.i(TAG, "In handleAlarm locationUpdate");
                    Intent serviceIntent = new Intent(pluginContext, IpcsAlarmService.class);
                    serviceIntent.setAction("LOCATIONUPDATE_ACTION");
                    // The map serialized by scheduleLocationUpdate is passed on to the service
                    // unchanged.
                    serviceIntent.putExtra("params", intent.getSerializableExtra("params"));
                    pluginContext.startService(serviceIntent);
                }
                else
                if (intent.getAction().equals("AUTO_TRACE")) {
                    Log.i(TAG, "In handleAlarm action:" + intent.getAction());
                    // An AUTO_TRACE alarm ends the auto-trace request of that type.
                    disableTraceLocationing(intent.getAction());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * First broadcast after 60000 ms, then every 240000 ms (4 minutes). The action
     * "refreshHeartbeat" keeps this PendingIntent separate from the others that also use request
     * code 0.
     */
    public static void enableRefreshHeartbeat(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, IpcsAlarmReceiver.class);
        intent.putExtra("single_instance",false);
        intent.setAction("refreshHeartbeat");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000 * 60,
                1000 * 60 * 4, alarmIntent);
    }


    /*
        Schedules, updates or cancels the notification alarm; called from execute
     */
    private static void scheduleNotification(String sText, String sTask, String seconds) {
        Intent myIntent = new Intent(pluginContext, IpcsAlarmReceiver.class);
        myIntent.putExtra("single_instance", true);
        myIntent.setAction(sText);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(pluginContext, 1, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) pluginContext.getSystemService(Context.ALARM_SERVICE);

        long secondsToMillis = Long.parseLong(seconds);
        long alarmTime = 0;
        // Example: seconds "30" at time T sets the alarm for T + 30000 ms and stores that value.
        if (sTask.equals("schedule")) {
            alarmTime = System.currentTimeMillis() + (secondsToMillis * 1000);
            Log.e(TAG, "schedule notification: " + alarmTime);

            updatePreference("alarmTime", Long.toString(alarmTime));
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

        } else if (sTask.equals("update")) {
            alarmTime = Long.parseLong(ipcsnotification.getPreference("alarmTime"));
            long nowTime = System.currentTimeMillis();
            // This keeps an overdue alarm from being set in the past, where it would fire
            // immediately.
            if (nowTime >= alarmTime) alarmTime = nowTime;
            alarmTime += secondsToMillis * 1000;

            Log.e(TAG, "Update notification: " + pendingIntent);

            updatePreference("alarmTime", Long.toString(alarmTime));
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

        } else if (sTask.equals("cancel")) {
            // Cancel removes the alarm but leaves alarmTime in preferences.
            Log.e(TAG, "Cancel notification");
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Returns if the application is in the background or foreground.
     *
     * @return			boolean
     */
    public static boolean inBackground() {
        return inBackground;
    }

    /**
     * Is plugin component active
     * @return boolean
     */
    public static boolean isActive() {
        return pluginContext!=null;
    }

    /**
     * Set plugin context
     * @param context
     */
    public static void setContext(Context context) {
        ipcsnotification.pluginContext = context;
    }

    /**
     * Start ipcs background service
     */
    public static void startIpcsService() {
        Intent serviceIntent = new Intent(pluginContext, IpcsAlarmService.class);
        serviceIntent.setAction("STARTFOREGROUND_ACTION");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pluginContext.startForegroundService(serviceIntent);
            } else {
                // Pre-O behavior.
                pluginContext.startService(serviceIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop ipcs background service
     */
    public static void stopIpcsService() {
        Intent serviceIntent = new Intent(pluginContext, IpcsAlarmService.class);
        serviceIntent.setAction("STOPFOREGROUND_ACTION");
        pluginContext.startService(serviceIntent);
    }


    /**
     * Generate alarm; currently only reads the given values
     * @param args alarm parameters
     */
    private static void generateAlarm(JSONArray args) {
        if (args!=null) {

            try {

                for (int n = 0; n < args.length(); n++) {
                    JSONObject data = args.getJSONObject(n);
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext() ) {
                        String key = keys.next();
                        data.getString(key);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     *    Internal handling
     */
    private static void storeParams(JSONArray args) {

        if (args!=null) {

            try {

                for (int n = 0; n < args.length(); n++) {
                    JSONObject data = args.getJSONObject(n);
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext() ) {
                        String key = keys.next();
                        String value = data.getString(key);

                        updatePreference(key, value);
                        Log.i("CONSOLE", "In storeParams " + key);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares with the stored value, where a missing key reads as "". Writes only on change and
     * returns whether anything changed. Example: stored "a" and value "a" gives no write and
     * false. Value "" or null clears the key and returns true, because "a".equals(null) is false.
     */
    private static boolean updatePreference(String key, String value) {
        boolean bSaved = false;
        if (!getPreference(key).equals(value)) {
            if (value!=null && value.length() > 0) savePreference(key,value);
            else clearPreference(key);
            bSaved = true;
        }
        return bSaved;
    }

    /**
     * apply() writes in the background. A getPreference right after still sees the new value,
     * because the in-memory copy is updated at once.
     */
    private static void savePreference(String key, String value) {
        try {
            if (pluginContext != null) {
                SharedPreferences settings = pluginContext.getSharedPreferences("ipcsalarmservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(key, value);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" rather than null when the key is missing or pluginContext is null, so callers can
     * call equals on the result directly.
     */
    private static String getPreference(String key) {
        String returnValue = "";
        try {
            if (pluginContext != null) {
                SharedPreferences settings = pluginContext.getSharedPreferences("ipcsalarmservice", Context.MODE_PRIVATE);
                returnValue = settings.getString(key, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    private static void clearPreference(String key) {
        Log.i(TAG, "In clearPreference " + key);
        try {
            if (pluginContext != null) {
                SharedPreferences settings = pluginContext.getSharedPreferences("ipcsalarmservice", Context.MODE_PRIVATE);
                settings.edit().remove(key).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two heartbeat broadcasts to the system push components. Nothing waits for a reply.
     */
    public static void refreshHeartbeat(Context context) {
        Log.i(TAG, "In refreshHeartbeat");
        Intent gtalkHeartbeat = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        context.sendBroadcast(gtalkHeartbeat);
        Intent mcsHeartbeat = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        context.sendBroadcast(mcsHeartbeat);
    }

    /**
     * Only logs the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.i(TAG, "In onActivityResult, requestCode " + requestCode + " resultCode " + resultCode);
    }

    // Check Android version and create NotificationChannels
    private static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) pluginContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Log.d(TAG, "createNotificationChannels");

            // Create Sound attributes
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // heartbeat -> IMPORTANCE_NONE
            NotificationChannel channel = new NotificationChannel("smoothlite.heartbeat", "Heartbeat",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

            // alarm -> IMPORTANCE_LOW
            channel = new NotificationChannel("smoothlite.alarm", "Alarm",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

            // note -> IMPORTANCE_HIGH
            channel = new NotificationChannel("smoothlite.note", "Note",
                    NotificationManager.IMPORTANCE_HIGH);
            // The note channel plays a sound packaged as a raw resource. A channel's sound is
            // fixed once the channel has been created.
            channel.setSound(Uri.parse("android.resource://" + pluginContext.getPackageName() + "/raw/luokka10"), audioAttributes);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

            // Per class -> IMPORTANCE_HIGH
            for (int i = 4; i > 0; --i) {
                channel = makeChannelByClass(pluginContext, Integer.toString(i), audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * The id is the event prefix followed by name, and the sound is the raw resource whose name
     * ends in the same name. Example: name "2" gives a channel id ending in event2 and a sound
     * resource ending in 2.
     */
    private static NotificationChannel makeChannelByClass(Context context, String name, AudioAttributes audioAttributes) {
        NotificationChannel channel = new NotificationChannel("smoothlite.event" + name, "Class" + name, NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/luokka" + name), audioAttributes);

        return channel;
    }

    /**
     * Every branch overwrites the default. Classes 1 to 4 map to their event channels, reminder
     * and tag-unpaired map to the note channel, and everything else, including tag-paired and 0,
     * maps to the alarm channel. Below O, the id is passed to the builder, but NotificationCompat
     * does not use it.
     */
    private static String getNotificationChannelId(int sound) {
        String channelId = "smoothlite.note";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(sound == 1)
                channelId = "smoothlite.event1";
            else if(sound == 2)
                channelId = "smoothlite.event2";
            else if(sound == 3)
                channelId = "smoothlite.event3";
            else if(sound == 4)
                channelId = "smoothlite.event4";
            else if(sound == ipcsnotification.SOUND_ID_REMINDER)
                channelId = "smoothlite.note";
            else if(sound == ipcsnotification.SOUND_ID_TAGPAIRED)
                channelId = "smoothlite.alarm";
            else if(sound == ipcsnotification.SOUND_ID_TAGUNPAIRED)
                channelId = "smoothlite.note";
            else
                channelId = "smoothlite.alarm";
        } else {
            // Use default channel, if channel-setting is not allowed or supported (pre-Oreo)
            channelId = "smoothlite.alarm";
        }

        return channelId;
    }

    public static void showNotification(Context context, String aTitle, String aText, int sound) {
        showNotification( context, aTitle, aText, sound, null);
    }

    /**
     * Tapping reopens MainActivity, carrying onTap when it is given. The id comes from the sound:
     * 10 gives 3; 11 and 12 give 4; all others, including the classes 1 to 4, give 2 and so
     * replace each other.
     */
    public static void showNotification(Context context, String aTitle, String aText, int sound, String tapType) {
        PendingIntent contentIntent;
        String myPackage = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName(myPackage, myPackage + ".MainActivity");
        intent.setComponent(cn);
        if (tapType!=null && tapType.length()>0 ) intent.putExtra("onTap",tapType);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);

        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.addFlags(flags);
        contentIntent = PendingIntent.getActivity(context, INTENT_CODE_NOTIFICATION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int notId = NOTIFICATION_ID_ALARM;
        if(sound == SOUND_ID_REMINDER)
            notId = NOTIFICATION_ID_REMINDER;
        else if(sound == SOUND_ID_TAGPAIRED || sound == SOUND_ID_TAGUNPAIRED)
            notId = NOTIFICATION_ID_TAGPAIRED;

        String channelId = getNotificationChannelId(sound);

        // An empty or null title is replaced by the app name.
        if (aTitle==null || aTitle.length()==0) aTitle="Smooth Lite";

        // PRIORITY_MAX matters only before O. From O on, the channel's importance decides how the
        // notification shows.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_small)
                .setContentTitle(aTitle)
                .setContentText(aText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // NotificationCompat handles version check
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notId, builder.build());

        // Show Notification Settings
        if (!mNotificationSettingsChecked) {
            checkNotificationSettings();
            mNotificationSettingsChecked = true;
        }
    }

    /**
     * Cancels one notification by id. A null pluginContext or any other failure is only logged.
     */
    public static void clearNotification(int id) {
        try {
            NotificationManager notificationManager = (NotificationManager) pluginContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);

        } catch (Exception e) {
            // When exception occurs, log the error
            Log.e(TAG, "Error: Cannot clear notification: " + e.getMessage());
        }
    }

    /**
     * Cancels every notification this app has posted.
     */
    public static void clearNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) pluginContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

        } catch (Exception e) {
            // When exception occurs, log the error
            Log.e(TAG, "Error: Cannot clear notification: " + e.getMessage());
        }
    }

    /**
     * Checks notification settings for the application
     */
    public static boolean checkNotificationSettings() {
        boolean bResult = false;

        if (ALLOW_NOTIFICATION_CHANNELS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) pluginContext.getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();

                // Fewer than five channels means the set has not been created yet. The loop below
                // still walks the list read before creation, so new channels are first inspected
                // on a later call.
                if (channels.size() < 5) createNotificationChannels();

                for (int i=0; i < channels.size(); ++i) {
                    NotificationChannel channel = channels.get(i);
                    Log.i(TAG, "NotificationChannel: " + channel.getName() + " getsound " +channel.getSound() + " getImportance " + channel.getImportance()+" getId "+channel.getId() +" canBypassDnd "+channel.canBypassDnd() );
                    if ( channel.getId().contains("event") && channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT ) {
                        Log.e(TAG, "Notification settings changed: " + channel.getId());
                        bResult = true;
                        openNotificationSettings( channel.getId() );
                        break;
                    }
                }

                return bResult;
            } catch (Exception e) {
                // When exception occurs, log the error
                Log.e(TAG, "Error: Cannot open Notification Settings: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return bResult;
    }

    /**
     * Opens the Settings UI for the application (NotificationChannel)
     */
    public static void openNotificationSettings(final String channelId)
    {
        // A stored "true" marks a dialog as showing, so only one appears at a time. Both buttons
        // and cancelling set it back to "false".
        String sShow = getPreference("ACTION_CHANNEL_NOTIFICATION_VISIBLE");
        if (sShow!=null &&  sShow.equals("true")) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewContext);
            alertDialog.setTitle(getParam("notification_msg1"));
            alertDialog.setMessage(getParam("notification_msg2"));
            String sButtonTxt = getParam("settings_buttons");
            if (sButtonTxt==null || sButtonTxt.length() == 0) sButtonTxt="Open settings,Cancel";
            // The text must hold at least two comma-separated labels, positive first. Example:
            // "Open settings,Cancel" becomes ["Open settings", "Cancel"]. With one label,
            // sButtons[1] throws.
            String[] sButtons = sButtonTxt.split(",");

            alertDialog.setPositiveButton(sButtons[0],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // This will navigate the use to the NotificationChannels settings of the application
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            // EXTRA_CHANNEL_ID opens the settings page of that one channel instead
                            // of the app's general notification page.
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pluginContext.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pluginContext.startActivity(intent);
                            updatePreference("ACTION_CHANNEL_NOTIFICATION_VISIBLE", "false");
                        }
                    });
            alertDialog.setNegativeButton(sButtons[1],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updatePreference("ACTION_CHANNEL_NOTIFICATION_VISIBLE", "false");
                        }
                    });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    updatePreference("ACTION_CHANNEL_NOTIFICATION_VISIBLE", "false");
                }
            });
            alertDialog.create().show();

            // Set after show(); the buttons, or back and a tap outside, reset it.
            updatePreference("ACTION_CHANNEL_NOTIFICATION_VISIBLE", "true");
        }
    }

    /**
     * Two-letter ISO language code of the default locale, such as "en".
     */
    public String getLanguage(){
        return java.util.Locale.getDefault().getLanguage();
    }


    /**
     * Tracking service
     */
    public static void initLocatingService(Context context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }


    /**
     * The first call starts a high-accuracy request every 4 seconds, at most every 3, and passes
     * fixes younger than 20000 ms and more accurate than 100 m to myService.setLocation. Later
     * calls, while the request runs, hand back mLastLocation at once, which can be null before the
     * first fix. The data map captured by the first call is the one passed on every later fix.
     */
    @SuppressLint("MissingPermission")
    public static void getLocation(final IpcsAlarmService myService, final Map<String,String> data) {
        if (fusedLocationClient == null) {
            Log.e(TAG, "getLocation: fusedLocationClient is NULL!");
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(myService);
        }

        if (fusedLocationClient != null && !mLocationEnabled) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(4000); // 4 seconds
            mLocationRequest.setFastestInterval(3000); // 3 seconds
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Set before the request, so a second call goes to the else branch instead of
            // registering another callback.
            mLocationEnabled = true;

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    List<Location> locationList = locationResult.getLocations();
                    if (locationList.size() > 0) {
                        //The last location in the list is the newest
                        Location location = locationList.get(locationList.size() - 1);
                        long ageMillis = getLocationAge(location);
                        Log.i(TAG, "getLocation: " + location.toString() + " accuracy " + location.getAccuracy());
                        Log.i(TAG, "getLocation: Time: " + location.getElapsedRealtimeNanos() + ", age " + ageMillis);

                        // Stored even when the fix fails the age or accuracy test, so the fallback
                        // branch can return a stale or coarse fix.
                        mLastLocation = location;

                        // "Callback" to location service, only with fresh and accurate enough locations
                        if (myService != null && location != null && ageMillis < 20000 && location.getAccuracy() < 100) {
                            myService.setLocation(location, data);
                        }

                    }
                }
            };

            // Updates are delivered on the calling thread's Looper.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                    Looper.myLooper());

        } else {
            if (myService != null) {
                Log.i(TAG, "getLocation: not started...");
                myService.setLocation(mLastLocation, data);
            }
        }
    }


    /**
     * The interval is in seconds; for example, 30 gives updates every 30000 ms and at most every
     * 15000 ms. KEEP_ALIVE uses balanced power and only records mLastLocation. AUTO_TRACE uses
     * high accuracy and sends throttled fixes to the service. Other types keep the default
     * priority.
     */
    @SuppressLint("MissingPermission")
    public static void enableTraceLocationing(final IpcsAlarmService myService, final String callbackType, int interval, int restart) {

        if (interval <= 0) return;

        if (fusedLocationClient == null) {
            Log.e(TAG, "getLocation: fusedLocationClient is NULL!");
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(myService);
        }

        if (fusedLocationClient != null) {
            LocationRequest traceRequest = new LocationRequest();
            traceRequest.setInterval(interval*1000);
            traceRequest.setFastestInterval(interval*500);
            if (callbackType.equals("KEEP_ALIVE")) {
                traceRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
            else if (callbackType.equals("AUTO_TRACE")) {
                traceRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Clearing the last reported fix makes the first AUTO_TRACE fix always usable.
                mLastReportedLocation = null;
            }

            LocationCallback traceCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    List<Location> locationList = locationResult.getLocations();
                    if (locationList.size() > 0) {
                        //The last location in the list is the newest
                        Location location = locationList.get(locationList.size() - 1);
                        long ageMillis = getLocationAge(location);
                        Log.i(TAG, callbackType + " getLocation: " + location.toString() + ", age " + ageMillis);

                        // "Callback" to location service
                        if (callbackType.equals("AUTO_TRACE") && myService != null && isUsableLocation(location)) {
                            // getLocationData measures movement against mLastLocation, which is
                            // updated only after this line. The distance is therefore from the
                            // previous fix of any callback, getLocation's included.
                            myService.sendLocationUpdate(getLocationData(location, mLastLocation, myService));
                        }

                        mLastLocation = location;
                    }
                }
            };
            // Only one callback per type is tracked, so an earlier one of this type is stopped first.
            disableTraceLocationing(callbackType);
            fusedLocationClient.requestLocationUpdates(traceRequest, traceCallback,
                    Looper.myLooper());

            // Stored so disableTraceLocationing can later remove exactly this callback.
            mLocationCallbackMap.put(callbackType,traceCallback);

        } else {
            if (myService != null) {
                Log.i(TAG, "getLocation: not started...");
            }
        }
    }


    /**
     * single_instance false and the action "locationUpdate" route the alarm to the service's
     * LOCATIONUPDATE_ACTION. The map must really be Serializable, as HashMap is, for the cast and
     * the extra to work.
     */
    public static void scheduleLocationUpdate(Context cntx, int delay, final Map<String,String> params) {
        Intent alarmIntent = new Intent(cntx, IpcsAlarmReceiver.class);
        alarmIntent.putExtra("single_instance", false);
        alarmIntent.putExtra("params", (Serializable) params);
        alarmIntent.setAction("locationUpdate");
        scheduleIntent( cntx, delay, alarmIntent);
    }


    /**
     * The delay is in seconds. With request code 0 and FLAG_UPDATE_CURRENT, an intent with the
     * same action and target yields the same PendingIntent. Setting it again replaces the pending
     * alarm and its extras instead of adding a second alarm.
     */
    public static void scheduleIntent(Context cntx, int delay, Intent intent) {
        AlarmManager alarmMgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(cntx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + (1000 * delay), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * delay), alarmIntent);
        }
    }


    /**
     * Stops only getLocation's request, not the trace requests. Clearing the flag lets the next
     * getLocation register a fresh request.
     */
    public static void removeLocationUpdates() {
        Log.i(TAG, "getLocation: removeLocationUpdates");
        if (fusedLocationClient != null && mLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationEnabled = false;
        }
    }


    /**
     * Stops and forgets only the callback stored for sAction. An unknown type does nothing.
     */
    public static void disableTraceLocationing(String sAction) {
        Log.i(TAG, "getLocation: disableTraceLocationing");
        if (!mLocationCallbackMap.isEmpty()) {
            LocationCallback lcCallback = mLocationCallbackMap.get(sAction);
            if (lcCallback != null) {
                if (fusedLocationClient != null)
                    fusedLocationClient.removeLocationUpdates(lcCallback);

                mLocationCallbackMap.remove(sAction);
            }
        }
    }


    /**
     * Both times are on the elapsed-realtime clock, so changes to the wall clock do not affect the
     * age. Example: a fix taken 5000000000 ns ago gives 5000 ms.
     */
    private static long getLocationAge(Location location) {
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        return ageMillis;
    }



    /**
     * Builds the request map sent by the service for an AUTO_TRACE fix. It holds the access token,
     * the action, the tracking length in minutes, the route id (default "0") and a location JSON
     * string built by hand. hero_tracelen is in seconds, is divided by 60 with integer division
     * (150 gives 2), and must parse as an integer.
     */
    private static Map<String,String> getLocationData(Location curLocation, Location oldLocation, Context context) {
        // Check movement & charging
        boolean bCharging = isCharging(context);
        boolean bMoving = false;
        String isMoving = "False";
        String isCharging = "False";
        if (bCharging) isCharging = "True";
        if (oldLocation != null) {
            Log.i(TAG, "getLocation: distance " + curLocation.distanceTo(oldLocation));
            // Counts as moving only when more than 15 m from the previous fix. Without a previous
            // fix, it stays "False".
            if (curLocation.distanceTo(oldLocation) > 15) bMoving = true;
            if (bMoving) isMoving = "True";
        }

        String routeId = getBgParam("route_id");
        Log.i(TAG, "getLocation: route_id " + routeId);

        if (routeId==null || routeId.length()==0) routeId="0";
        int tracingIntvlSec = Integer.parseInt(getBgParam("hero_tracelen"));
        int tracingIntvlMin = tracingIntvlSec / 60;

        Log.i(TAG, "getLocation: date " + curLocation.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // UTC, so the literal Z appended below is correct. Example: 1.5 s after midnight UTC
        // formats as ...T00:00:01.500Z.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String formattedDate = sdf.format(new Date(curLocation.getTime())) + "Z";
        Log.i(TAG, "getLocation: date " + formattedDate);

        String timeStampData = "{\"timestamp\":\"" + formattedDate;
        String isMovingFixData = "\",\"is_moving\":\"" + isMoving + "\",";

        String locBaseData = "\"latitude\":\"" + curLocation.getLatitude();
        String locLongData = "\",\"longitude\":\"" + curLocation.getLongitude();
        String locAltData = "\",\"altitude\":" + curLocation.getAltitude();
        String locSpeedData = ",\"speed\":" + curLocation.getSpeed();
        String locHeadingData = ",\"heading\":-1";
        String locAccuracyData = ",\"accuracy\":" + curLocation.getAccuracy();

        // The capacity percentage becomes a fraction; for example, 57 gives 0.57. Below API 21 the
        // level is reported as 0.0.
        String batteryLevelData = "\"is_charging\": \"" + isCharging + "\", \"level\":" + getBatteryLevel(context)/100.0f;

        Map<String, String> returnParams = new HashMap<String, String>();

        returnParams.put("accessToken", getBgParam("smooth_token"));
        returnParams.put("action", "auto_trace");
        returnParams.put("trackingLength", Integer.toString(tracingIntvlMin));

        returnParams.put("route", routeId);

        // Latitude and longitude are written as quoted strings, while altitude, speed and accuracy
        // are bare numbers. Heading is always -1. The result looks like
        // {"timestamp":"...Z","is_moving":"False","coords":{...},"battery":{"is_charging": "True",
        // "level":0.57}}.
        returnParams.put("location",timeStampData+isMovingFixData+"\"coords\":{"+locBaseData+locLongData+locAltData+locSpeedData+locHeadingData+locAccuracyData+"},\"battery\":{"+batteryLevelData+"}}");

        return returnParams;
    }

    /**
     * Reports the first fix after a reset, a move of more than 4 m, or a fix taken more than
     * 150000 ms after the last reported one. Example: last reported 200 s ago and current 1 s ago
     * gives 199000 ms, so a stationary fix is still sent. Each accepted fix becomes the new
     * reference.
     */
    private static boolean isUsableLocation(Location curLocation) {
        boolean isUsable = false;
        if (curLocation!=null) {

            if (mLastReportedLocation!=null) {
                float locationDistance = curLocation.distanceTo(mLastReportedLocation);
                long age = getLocationAge(mLastReportedLocation) - getLocationAge(curLocation);
                Log.i(TAG, "getLocation: distance " + locationDistance + " age " + age);
                if (locationDistance > 4 || age > 150000) isUsable = true;
            } else {
                isUsable = true;
            }
            if (isUsable) mLastReportedLocation = curLocation;
        }
        return isUsable;
    }




    // BLE manager
    public static void setBLE(BLE ble) {
        myBle = ble;
    }

    public static BLE getBLE() {
        return myBle;
    }


    /**
     * Percentage from 0 to 100 from BatteryManager on API 21 and later. Below that, it returns 0.
     */
    public static int getBatteryLevel(Context cntx) {
        int batteryLevel = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) cntx.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }

        return batteryLevel;
    }

    /**
     * Returns false below API 21 without asking the system.
     */
    public static boolean isCharging(Context cntx) {
        boolean bResult = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BatteryManager bm = (BatteryManager) cntx.getSystemService(Context.BATTERY_SERVICE);
            bResult = bm.isCharging();
        }
        return bResult;
    }


    /**
     * Location Access
     */
    private boolean checkApplicationLocationPermission() {

        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Boolean bResult = checkSystemLocationSetting();
            return bResult; // false=settings ok
        }

        // If we have no permission to access user's location, ask for it
        String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        // onRequestPermissionResult handles this request code. Returns true because a permission
        // dialog is now pending.
        cordova.requestPermissions(this, PERMISSION_REQUEST_COARSE_LOCATION, permissions);
        return true;
    }

    private boolean DEPR_checkApplicationLocationPermission() {

        if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Boolean bResult = checkSystemLocationSetting();
            return bResult; // false=settings ok
        }

        // If we have no permission to access user's location, ask for it
        cordova.requestPermission( new CordovaPlugin()
                {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions,
                        int[] grantResults) throws JSONException
                {
                    if (PERMISSION_REQUEST_COARSE_LOCATION == requestCode) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            checkSystemLocationSetting();
                        } else {
                            if (settingsCallbackContext != null) {
                                settingsCallbackContext.error("Location permission not granted");
                                settingsCallbackContext = null;
                            }
                        }
                    }
                }

        }, PERMISSION_REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        return true;
    }

    /**
     * On KitKat and later, reads the location mode and shows the enable dialog when it is off.
     * Returns true only in that case. A missing setting or an older system gives false.
     */
    private boolean checkSystemLocationSetting() {
        boolean bSettingsChanged = false;

        // Are we running KitKat or newer?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // if location isn't enabled guide user to the settings
                if (Settings.Secure.getInt(this.viewContext.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                    enableSystemLocationSetting();
                    bSettingsChanged = true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bSettingsChanged;
    }


    /**
     * Uses the same comma-separated labels as the notification dialog, so settings_buttons must
     * again hold two labels. The positive button opens the system location settings. The negative
     * button only closes the dialog.
     */
    private void enableSystemLocationSetting() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.viewContext);
        alertDialog.setTitle(getParam("location_msg1"));
        alertDialog.setMessage(getParam("location_msg2"));
        String sButtonTxt = getParam("settings_buttons");
        if (sButtonTxt==null || sButtonTxt.length() == 0) sButtonTxt="Open settings,Cancel";
        String[] sButtons = sButtonTxt.split(",");

        alertDialog.setPositiveButton(sButtons[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // pluginContext is the application context, which is why the flag above is
                        // needed.
                        pluginContext.startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton(sButtons[1],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();
    }

    /**
     * With CALL_PHONE granted, the call is placed at once. Otherwise the number is put into
     * bgParams, created if needed, so the CALL_PHONE permission result can read it through
     * getBgParam, and the permission is then requested.
     */
    public void makeCall(String number) {
        if (cordova.hasPermission(Manifest.permission.CALL_PHONE)) {
            PhoneDialer phoneDialer = new PhoneDialer(cordova.getActivity());
            phoneDialer.makeCall(number);
        } else {
            try {
                JSONObject param = new JSONObject().put("phonenumber", number);
                if (bgParams == null) bgParams = new JSONArray();
                bgParams.put( param );
            } catch (Exception e) {
                e.printStackTrace();
            }

            cordova.requestPermission(this, PERMISSION_REQUEST_CALL_PHONE, Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * Reports "SMS_SENT" or "CHECK_SIM" through sendResult(String). That reaches the sendsms
     * callback if one is stored, or else the foreground callback.
     */
    public void sendSMS(String number, String text) {
        Log.i(TAG, "ENTER sendSMS phonenumber "+number+" messagebody "+text);
        PhoneDialer phoneDialer = new PhoneDialer(cordova.getActivity());
        if(phoneDialer.sendSMS(number, text))
            ipcsnotification.sendResult("SMS_SENT");
        else
            ipcsnotification.sendResult("CHECK_SIM");
    }

    private void askPermissionForNotificationSettings() {
    }
}

/*
 * Stand-in for the Cordova app that loads the plug-in and for the Android parts of a device, run
 * under Robolectric: an Activity with Cordova's web view, the plug-in registered under its service
 * name, and the service starts, alarms, location fixes, sounds and speech that Android would
 * deliver. Each AppHost starts as a fresh app process.
 */
package org.pelralio.ipcsn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.pelralio.ipcsn.plugin.IpcsAlarmService;
import org.pelralio.ipcsn.plugin.NewActivity;
import org.pelralio.ipcsn.plugin.PhoneDialer;
import org.pelralio.ipcsn.plugin.SmoothTTS;
import org.pelralio.ipcsn.plugin.ipcsnotification;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

public class AppHost {
    /** The plug-in's service name, as the app's config.xml registers it. */
    public static final String SERVICE = "ipcsnotification";
    /** How long the device plays each sound. */
    public static final int SOUND_MILLIS = 300;

    public final Activity activity;
    public final Application app;
    public final CordovaInterfaceImpl cordova;
    public final CordovaWebViewImpl webView;
    public final ipcsnotification plugin;
    private final Map<String, List<PluginResult>> results = Collections.synchronizedMap(new HashMap<String, List<PluginResult>>());
    private ServiceController<IpcsAlarmService> serviceController;
    private int callbacks = 0;
    private int startIds = 0;

    public AppHost() {
        resetProcess();
        // AsyncTasks run their background work at once; their results still come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                List<PluginResult> list = results.get(callbackId);
                if (list != null) list.add(result);
                System.out.println("to app, " + callbackId + ": " + message(result));
            }
        };
        webView.init(cordova, Collections.singletonList(new PluginEntry(SERVICE, ipcsnotification.class.getName(), false)), preferences);
        plugin = (ipcsnotification) webView.getPluginManager().getPlugin(SERVICE);
    }

    /** The plug-in's classes keep their state in static fields: clear them as a new process would, keeping the declared ids. */
    private static void resetProcess() {
        for (Class<?> type : new Class<?>[] { ipcsnotification.class, IpcsAlarmService.class, SmoothTTS.class, PhoneDialer.class, NewActivity.class }) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getName().equals(field.getName().toUpperCase())) continue;
                field.setAccessible(true);
                try {
                    Class<?> fieldType = field.getType();
                    if (fieldType == boolean.class) field.setBoolean(null, false);
                    else if (fieldType == int.class) field.setInt(null, type == SmoothTTS.class ? -1 : 0);
                    else if (fieldType == long.class) field.setLong(null, 0);
                    else if (fieldType == HashMap.class) field.set(null, new HashMap<Object, Object>());
                    else if (!fieldType.isPrimitive()) field.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try {
            Field inBackground = ipcsnotification.class.getDeclaredField("inBackground");
            inBackground.setAccessible(true);
            inBackground.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls an action of the plug-in as the app's JavaScript does; returns the callback id. */
    public String exec(String action, String rawArgs) {
        String callbackId = SERVICE + (++callbacks);
        results.put(callbackId, Collections.synchronizedList(new ArrayList<PluginResult>()));
        webView.getPluginManager().exec(SERVICE, action, callbackId, rawArgs);
        return callbackId;
    }

    public List<PluginResult> results(String callbackId) {
        return new ArrayList<PluginResult>(results.get(callbackId));
    }

    /** The messages that reached the app on a callback, in order. */
    public List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<String>();
        for (PluginResult result : results(callbackId)) messages.add(message(result));
        return messages;
    }

    public static String message(PluginResult result) {
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    public IpcsAlarmService service() {
        return serviceController != null ? serviceController.get() : null;
    }

    /** Starts the service, or hands it a further command, as Android does. */
    public IpcsAlarmService startService(Intent intent) {
        if (serviceController == null) serviceController = Robolectric.buildService(IpcsAlarmService.class, intent).create();
        IpcsAlarmService service = serviceController.get();
        service.onStartCommand(intent, 0, ++startIds);
        if (shadowOf(service).isStoppedBySelf()) {
            serviceController.destroy();
            serviceController = null;
        }
        return service;
    }

    /** Hands each service start that the app asked for to the service; returns their actions. */
    public List<String> deliverServiceStarts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (IpcsAlarmService.class.getName().equals(intent.getComponent().getClassName())) {
                actions.add(intent.getAction());
                startService(intent);
            }
        }
        return actions;
    }

    /** Runs what waits on the main looper and hands on the service starts, until neither has more. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!deliverServiceStarts().isEmpty());
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Fires the scheduled alarm whose intent has this action (null: none), as AlarmManager would at
     * its time; the service starts that it asks for wait for deliverServiceStarts or idle.
     */
    public boolean fireAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action == null ? intent.getAction() == null : action.equals(intent.getAction())) {
                if (alarm.interval == 0) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                try {
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
                    receiver.onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** A location fix from the device's GPS, fresh and accurate to 10 m. */
    public void simulateFix(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /**
     * Lets the alarm that is sounding run to its end: the text-to-speech engine connects, the
     * delayed sound plays and the text is spoken. Returns what was spoken, or null.
     */
    public String playAlarmSound() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || shadowOf(tts).isShutdown()) return null;
        ShadowTextToSpeech shadowTts = shadowOf(tts);
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        long end = System.currentTimeMillis() + 5000;
        while (!shadowTts.isShutdown() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SOUND_MILLIS));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return shadowTts.getLastSpokenText();
    }
}

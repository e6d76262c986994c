/*
 * Plays an alarm as an optional media resource followed by spoken text, then puts the audio
 * settings back and asks the handler to stop its service. The constructor starts a TextToSpeech
 * engine, and onInit marks it ready by speaking an empty warm-up utterance. Real utterances carry
 * the id "1", so their onDone triggers restoreVolume, shutdown and stopIpcsService. playWithDelay
 * waits on a background thread, then posts to the Handler to choose media, speech or immediate
 * cleanup; play hands over to speak when the media finishes. setStreamVolume with store true saves
 * the volumes and ringer mode in static fields, and restoreVolume writes them back once.
 */
package org.pelralio.ipcsn.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitListener so that the engine created in the constructor reports its readiness to
 * onInit on this object.
 */
public class SmoothTTS implements TextToSpeech.OnInitListener {

    private static final String TAG = "SmoothLite-ForegroundService-console";
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";
    public static final String ERR_UNKNOWN = "ERR_UNKNOWN";
    public static final int VOLUME_INCALL = 3;
    public static final int VOLUME_NIGHT = 5;
    public static final int VOLUME_MAX = 100;

    /**
     * Becomes true only after a successful onInit; until then the public speak refuses and ends
     * the alarm.
     */
    private boolean ttsInitialized = false;
    private TextToSpeech tts = null;
    private Context myContext;
    private IpcsAlarmHandler parent;
    private Handler mHandler = null;
    /**
     * Static, so the saved state is shared by every instance; -1 means nothing is stored, and
     * restoreVolume checks this field to decide whether to restore.
     */
    private static int previousVolume = -1;
    private static int previousMode = -1;
    /**
     * Notification level saved by storeCurrentVolume and reapplied by setStreamVolume when store
     * is false.
     */
    private static int notificationVolume = -1;

    public SmoothTTS(Context context, IpcsAlarmHandler p) {
        myContext = context;
        parent = p;
        if (parent != null) {
            // new Handler() binds to the constructing thread's looper, so work posted by
            // playWithDelay runs on that thread.
            mHandler =  new Handler();
        }
        // Asks for the Google speech engine package; initialization is asynchronous and finishes
        // in onInit.
        tts = new TextToSpeech(myContext, this, "com.google.android.tts");
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            public void onStart(String utteranceId) {}

            @Override
            public void onError(String utteranceId) {}

            @Override
            public void onDone(String utteranceId) {
                Log.v(TAG, "SmoothTTS: onDone " + utteranceId);
                // The warm-up utterance from onInit uses an empty id and is ignored here; only
                // non-empty ids, such as the "1" set by speak, end the alarm.
                if (!utteranceId.equals("")) {
                    restoreVolume();
                    shutdown();
                    if (parent != null) {
                        parent.stopIpcsService();
                    }
                }
            }
        });
    }

    @Override
    public void onInit(int status) {
        Log.v(TAG, "SmoothTTS: onInit " + status);
        // On failure the engine reference is dropped, so the JSON speak overload returns early and
        // ttsInitialized stays false.
        if (status != TextToSpeech.SUCCESS) {
            tts = null;
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            // The empty id keeps the warm-up utterance from running the cleanup in onDone.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            tts.setLanguage(new Locale("en", "US"));
            tts.speak("", TextToSpeech.QUEUE_FLUSH, map);
            ttsInitialized = true;
        }
    }

    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Reads the first array element; missing text means nothing is spoken, locale defaults to
     * "en-US" and rate to 1.0. It returns silently when the engine is absent or not ready, while
     * the public overload cleans up in that case.
     */
    private void speak(JSONArray args) throws JSONException, NullPointerException {
        // Get text to speak
        JSONObject ttsObject = args.getJSONObject(0);
        if (ttsObject == null) {
            return;
        }
        if (ttsObject.isNull("text")) {
            return;
        }
        String text = ttsObject.getString("text");

        // Get locale
        String locale = ttsObject.isNull("locale") ? "en-US" : ttsObject.getString("locale");

        // Get rate
        double rate = ttsObject.isNull("rate") ? 1.0 : ttsObject.getDouble("rate");

        if (tts == null) {
            return;
        }

        // Check tts status
        if (!ttsInitialized) {
            return;
        }
        speak(text, locale, rate);
    }

    /**
     * If the engine is not ready, it still restores volume and stops the service so the alarm does
     * not stay active with nothing playing.
     */
    public void speak(String text, String locale, double rate) {

        if (!ttsInitialized) {
            Log.e(TAG, "speak: " + text + " : Not initialized");
            restoreVolume();
            if (parent != null) {
                parent.stopIpcsService();
            }
            return;
        }
        if (text == null) {
            text = "";
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // A non-empty id makes onDone treat this utterance as the end of the alarm.
        paramsMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

        // An underscore is replaced only when no hyphen is present: "fi_FI" becomes "fi-FI",
        // "en-US" is unchanged, and a bare "fi" has no separator and falls back to "fi-FI".
        if (locale.indexOf("-") < 0) {
            locale = locale.replace('_', '-');
            if (locale.indexOf("-") < 0) {
                locale = "fi-FI"; // Default is Finnish
            }
        }
        String[] parts = locale.split("-");

        Locale loc = null;
        // Only the first two parts are used, so "en-US-x" gives en_US; "en-" splits to one part
        // and falls back to Finnish.
        if (parts.length > 1) {
            loc = new Locale(parts[0], parts[1]);
        }
        if (loc == null || parts.length == 0) {
            loc = new Locale("fi", "FI"); // Default is Finnish
        }

        try {
            Log.v(TAG, "isLanguageAvailable: " + loc.toString() + " : " + tts.isLanguageAvailable(loc));
            tts.setLanguage(loc);
            tts.setSpeechRate((float) rate);
            // QUEUE_FLUSH drops anything still queued, so each call replaces the current speech.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, paramsMap);
        } catch(Exception e) {
            Log.e(TAG, "Exeption in speak(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * delay is in milliseconds; a media value above zero is taken as a raw resource id for play.
     */
    public void playWithDelay(final int media, final String smooth_lite_text, final String locale, final int delay) {

        Log.i(TAG, "CONSOLE: playWithDelay(" + delay + "), media " + media );

        //plugin thread
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "CONSOLE: playWithDelay(" + delay + "), sleep ");
                    // Sleeping on a separate thread keeps the caller's thread free during the
                    // delay.
                    Thread.sleep(delay);
                    Log.i(TAG, "CONSOLE: playWithDelay(" + delay + "), sleep OK");
                    // continue on the handler's thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Media takes priority, and play speaks the text afterwards; text
                            // alone is spoken directly; with neither, the alarm is ended at once.
                            if (media > 0) {
                                play(media, smooth_lite_text, locale);
                            } else if (smooth_lite_text != null && smooth_lite_text.length() > 0) {
                                speak(smooth_lite_text, locale, 1.0);
                            } else {
                                restoreVolume();
                                shutdown();
                                if (parent != null) {
                                    parent.stopIpcsService();
                                }
                            }
                        }
                    });
                }catch(Exception ex) {
                }
            }
        });
        bgThread.start();
    }

    /**
     * MediaPlayer.create returns a prepared player, but playback starts only after the seekTo(0)
     * below completes. On completion the player is released, then the text is spoken or the alarm
     * ended.
     */
    public void play(final int media, final String smooth_lite_text, final String locale) {
        final MediaPlayer mediaPlayer = MediaPlayer.create(myContext, media);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "CONSOLE: mediaPlayer.onCompletion, media " + media);
                mp.release();
                if (smooth_lite_text != null && smooth_lite_text.length() > 0) {
                    Log.i(TAG, "CONSOLE: mediaPlayer.onCompletion, speak");
                    speak(smooth_lite_text, locale, 1.0);
                } else {
                    restoreVolume();
                    shutdown();
                    if (parent != null) {
                        parent.stopIpcsService();
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.i(TAG, "CONSOLE: mediaPlayer.onSeekComplete, media " + media);
                // Starting here, and not right after create, ties playback to the seek callback.
                mp.start();
            }
        });
        mediaPlayer.seekTo(0);
        Log.i(TAG, "CONSOLE: mediaPlayer.seekTo, media " + media);
    }

    /**
     * With store true, the current state is saved first and percentage is used for both streams;
     * exactly 100 also forces normal ringer mode. With store false, as from restoreVolume, music
     * gets percentage and notification gets the saved notificationVolume. Values below 100 are
     * passed as raw stream indexes: setStreamVolume(5, true) sets both streams to index 5, while
     * 100 or more sets each stream to its own maximum.
     */
    public void setStreamVolume(int percentage, boolean store) {
        int volume = notificationVolume;
        if (store) {
            storeCurrentVolume();
            volume = percentage;
            if (percentage == 100) {
                setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
        Log.i(TAG, "CONSOLE: setStreamVolume: " + percentage);
        AudioManager am = ( AudioManager ) myContext.getSystemService( Context.AUDIO_SERVICE );
        try {
            if (percentage >= 100) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            } else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, percentage, 0);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
            }
        } catch(SecurityException e) {
            Log.e(TAG, "CONSOLE: Not allowed to change stream volume: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void storeCurrentVolume() {
        // Must run before any volume is changed, or the values saved would be the alarm levels.
        notificationVolume = getNotificationStreamVolume();
        previousVolume = getStreamVolume();
        previousMode = getRingerMode();
    }

    /**
     * Resetting previousVolume to -1 makes a second call a no-op, which matters because several
     * cleanup paths can call this.
     */
    private void restoreVolume() {
        if (previousVolume >= 0) {
            setStreamVolume(previousVolume, false);
            setRingerMode(previousMode);
            previousVolume = -1;
        }
    }

    public int getNotificationStreamVolume() {
        return getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public int getStreamVolume() {
        return getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getStreamVolume(int type) {
        AudioManager am = ( AudioManager ) myContext.getSystemService( Context.AUDIO_SERVICE );
        Log.i(TAG, "getStreamVolume: " + am.getStreamVolume(type));
        return am.getStreamVolume(type);
    }

    public void setRingerMode(int mode) {
        try {
            // Skips the system call when the mode already matches; any exception, such as a
            // missing permission, is logged and ignored.
            if (getRingerMode() != mode) {
                Log.i(TAG, "CONSOLE: setRingerMode: " + mode);
                AudioManager am = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
                am.setRingerMode(mode);
            }
        } catch (Exception e) {
            Log.e(TAG, "CONSOLE: Not allowed to change ringer mode: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int getRingerMode() {
        AudioManager am = ( AudioManager ) myContext.getSystemService(Context.AUDIO_SERVICE);
        Log.i(TAG, "getRingerMode: " + am.getRingerMode());
        return am.getRingerMode();
    }

    public void vibrate(long milliseconds) {
        // A zero duration becomes 500 ms.
        if (milliseconds == 0) {
            milliseconds = 500;
        }
        AudioManager audiomanager = (AudioManager)myContext.getSystemService(Context.AUDIO_SERVICE);
        // Vibration is skipped in silent ringer mode.
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) myContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for milliseconds
            v.vibrate(milliseconds);
        }
    }

    /**
     * On API 26 and above it uses a one-shot VibrationEffect at default amplitude; unlike the
     * instance method, it does not replace a zero duration.
     */
    public static void vibrate(Context context, long milliseconds) {
        AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // Vibrate for milliseconds
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
            }
        }
    }

    /**
     * Vibration is skipped in silent mode, but the beep is always attempted.
     */
    public static void vibrateAndBeep(Context context, long milliseconds) {
        if (milliseconds == 0) {
            milliseconds = 500;
        }
        AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            // Vibrate for milliseconds
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        }
        beep(context);
    }

    /**
     * Plays the default notification sound once; any failure is printed and ignored.
     */
    public static void beep(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

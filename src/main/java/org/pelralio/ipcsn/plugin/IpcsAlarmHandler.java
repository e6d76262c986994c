/*
 * Runs one alarm session for IpcsAlarmService in one of two modes fixed by the constructor. In
 * fetch mode the request package is sent off the main thread, and the open alarm in the server's
 * JSON reply is shown. In push mode the package is still sent but the reply is ignored, and the
 * pushed details are shown instead. Showing an alarm posts a notification, opens the popup, sends
 * an "alarm" result to the app and starts SmoothTTS with the clip for the sound class and the
 * text. When there is nothing new to show, the session ends with COMPLETEFOREGROUND_ACTION. send
 * is shared with HttpHandlerTask, which hands its reply to the service.
 */
package org.pelralio.ipcsn.plugin;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import fi.solutions.smooth.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows, sounds and speaks an alarm: the one that a push carried, or the open alarm that it
 * fetches from the server. The server answers the open alarm as
 * {"id": n, "title": "...", "alarmdata": "...", "sound": "1".."4"}, or {} when none is open.
 */
public class IpcsAlarmHandler extends AsyncTask<IpcsAlarmHandler.RequestPackage, Void, String> {
    private static final String TAG = "SmoothLite-ForegroundService-console";
    /**
     * Milliseconds passed to playWithDelay.
     */
    private static final int SPEAK_DELAY = 500;

    /**
     * Read only by send: method defaults to GET, and params are written as a form body only for
     * POST.
     */
    public static class RequestPackage {
        private String method = "GET";
        private String url;
        private Map<String, String> params = new HashMap<String, String>();
        private String authorization;

        public void setMethod(String method) {
            this.method = method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        /** Sent as the header "Authorization: type token". */
        public void setAuthorization(String type, String token) {
            // The type and token are joined by one space, e.g. ("Bearer", "abc") gives "Bearer
            // abc".
            authorization = type + " " + token;
        }

        /**
         * Keys and values are URL-encoded as UTF-8, and a null value is sent as empty. For example
         * {a="x y", b=null} gives "a=x+y&b=", with pairs in the map's iteration order.
         */
        private String getEncodedParams() throws Exception {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            return sb.toString();
        }
    }

    /** Sends a POST and hands the server's reply to IpcsAlarmService.onPostExecute. */
    public static class HttpHandlerTask extends AsyncTask<RequestPackage, Void, String> {
        private final IpcsAlarmService service;

        public HttpHandlerTask(IpcsAlarmService service) {
            this.service = service;
        }

        @Override
        protected String doInBackground(RequestPackage... params) {
            // Only the first package is sent; any further ones are ignored.
            return send(params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread and passes null when send failed.
            service.onPostExecute(response);
        }
    }

    /** Returns the response body, or null on any failure or when there is no URL. */
    static String send(RequestPackage p) {
        // No URL gives the same null as a failed request.
        if (p.url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(p.url).openConnection();
            connection.setRequestMethod(p.method);
            if (p.authorization != null) connection.setRequestProperty("Authorization", p.authorization);
            // Only the exact string "POST" writes a body; other methods send the request line and
            // headers alone.
            if (p.method.equals("POST")) {
                byte[] body = p.getEncodedParams().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // For an HTTP error status, getInputStream throws, so a 4xx or 5xx reply ends in the
            // catch as null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
            in.close();
            // Decoded as UTF-8 whatever charset the reply declares.
            return response.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "IpcsAlarmHandler: request failed: " + e);
            return null;
        } finally {
            // Runs after success and failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    private final IpcsAlarmService service;
    /**
     * True only for the fetch constructor; onPostExecute then reads the reply, otherwise it shows
     * the pushed fields.
     */
    private final boolean fetch;
    /**
     * Used only in fetch mode.
     */
    private String presetMsg;
    private String msg;
    private String title;
    private String soundPlan;
    private String event;
    private String eventId;

    /** Fetches the open alarm from the server; presetMsg, when not empty, is its text. */
    public IpcsAlarmHandler(IpcsAlarmService service, String presetMsg) {
        this.service = service;
        this.presetMsg = presetMsg;
        fetch = true;
    }

    /** Shows the alarm that the push carried. */
    public IpcsAlarmHandler(IpcsAlarmService service, String msg, String title, String soundPlan, String event, String eventId) {
        this.service = service;
        this.msg = msg;
        this.title = title;
        this.soundPlan = soundPlan;
        this.event = event;
        this.eventId = eventId;
        fetch = false;
    }

    @Override
    protected String doInBackground(RequestPackage... params) {
        // Runs off the main thread; in push mode its result is not used.
        return send(params[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        if (!fetch) {
            showAlarm(msg, title, soundPlan, event, eventId);
            return;
        }
        // Starts from an empty object, so a null or unparseable reply reads through the opt calls
        // as "no open alarm".
        JSONObject reply = new JSONObject();
        try {
            if (response != null) reply = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(TAG, "IpcsAlarmHandler: unreadable reply " + response);
        }
        // The preset text wins over alarmdata: presetMsg "Pushed text" with reply
        // {"id":1,"alarmdata":"Button press"} shows "Pushed text" under id 1. optString gives ""
        // when alarmdata is missing.
        String text = presetMsg != null && presetMsg.length() > 0 ? presetMsg : reply.optString("alarmdata");
        // With no text the popup is hidden, the alarm notification cleared, "refresh" sent to the
        // app and the session ended.
        if (text.length() == 0) {
            // No open alarm: the alarm is over.
            ipcsnotification.hideNewActivity(service);
            ipcsnotification.clearNotification(ipcsnotification.NOTIFICATION_ID_ALARM);
            ipcsnotification.sendResult("refresh");
            stopIpcsService();
            return;
        }
        String id = null;
        // Only a reply with an id is checked for repeats; without one the event id stays null.
        if (reply.has("id")) {
            int alarmId = reply.optInt("id");
            // An id equal to the last one shown ends the session silently, so two fetches
            // answering id 1 show it once.
            if (alarmId == IpcsAlarmService.getLatestAlarm()) {
                Log.i(TAG, "IpcsAlarmHandler: alarm " + alarmId + " already shown");
                stopIpcsService();
                return;
            }
            // Stored before showing, so any later reply with this id counts as already shown.
            IpcsAlarmService.setLatestAlarm(alarmId);
            id = String.valueOf(alarmId);
        }
        // A fetched alarm carries no event, and its title is null when the reply has none.
        showAlarm(text, reply.optString("title", null), reply.optString("sound"), null, id);
    }

    private void showAlarm(String text, String alarmTitle, String sound, String alarmEvent, String alarmEventId) {
        int soundClass = 0;
        // Only a single digit from 1 to 4 picks a class; null, "9" or "12" give class 0.
        if (sound != null && sound.matches("[1-4]")) soundClass = Integer.parseInt(sound);
        // Indexed by sound class; entry 0 is 0.
        int[] media = { 0, R.raw.luokka1, R.raw.luokka2, R.raw.luokka3, R.raw.luokka4 };

        ipcsnotification.showNotification(service, alarmTitle, text, soundClass, alarmEvent);
        ipcsnotification.showNewActivity(service, text);
        try {
            JSONObject result = new JSONObject();
            result.put("result", "alarm");
            result.put("title", alarmTitle);
            result.put("body", text);
            result.put("event", alarmEvent);
            result.put("event_id", alarmEventId);
            // put with a null value leaves the key out, so a missing title, event or id reaches
            // the app as an absent field.
            ipcsnotification.sendResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmoothTTS tts = new SmoothTTS(service, this);
        // The in-call volume is used while PhoneDialer's listener last reported a non-idle call
        // state.
        tts.setStreamVolume(PhoneDialer.isCallActive() ? SmoothTTS.VOLUME_INCALL : SmoothTTS.VOLUME_MAX, true);
        Locale locale = Locale.getDefault();
        // The language tag is language, underscore, country, e.g. "en_US"; with no country it ends
        // in "_".
        tts.playWithDelay(media[soundClass], text, locale.getLanguage() + "_" + locale.getCountry(), SPEAK_DELAY);
    }

    /** Ends the alarm session; the service then replays an alarm that came meanwhile. */
    public void stopIpcsService() {
        // The session ends through the service's own command path rather than a direct call.
        Intent intent = new Intent(service, IpcsAlarmService.class);
        intent.setAction("COMPLETEFOREGROUND_ACTION");
        service.startService(intent);
    }
}

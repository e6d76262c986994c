/*
 * Runs as an Android foreground service that holds a partial wake lock, reacts to start commands
 * by their action string, and turns tag connection changes and BLE button messages into server
 * requests. Alarm intents pass a 200 ms duplicate filter and a lock that admits one alarm at a
 * time; one blocked intent is buffered and replayed on completion or accepted once the lock is
 * over 30 s old. Button presses are checked against a per-transaction block list, and alarm fields
 * go to ipcsnotification.getLocation. Server replies arrive in onPostExecute, which switches
 * between keep-alive and auto tracing. onCreate must run before parseBleIntent, because it creates
 * blockList.
 */
package org.pelralio.ipcsn.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.solutions.smooth.lite.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields keep their values across service instances for as long as the process lives, so
 * alarm throttling state and the wake lock outlive onDestroy unless reset there.
 */
public class IpcsAlarmService extends Service {
	/** keep the service alive **/
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Class for clients to access the service.
	 */
	public class IpcsAlarmBinder extends Binder {
		/**
		 * Returns the running service, so a client holding the binder can call its public methods
		 * directly.
		 */
		public IpcsAlarmService getService() {
			return IpcsAlarmService.this;
		}
	}

	private static final String LOG_TAG = "SmoothLite-ForegroundService-console";
	/**
	 * Time in ms of the last accepted alarm; both the 200 ms duplicate window and the 30 s lock
	 * timeout are measured from it.
	 */
	private static long previousAlarm = 0;
	/**
	 * True while an accepted alarm is being handled; cleared by COMPLETEFOREGROUND_ACTION or once
	 * the alarm is over 30 s old.
	 */
	private static boolean locked = false;
	/**
	 * Holds at most one waiting alarm intent; a newer one overwrites it, so earlier blocked alarms
	 * are lost.
	 */
	private static Intent bufferedIntent = null;
	private static int latestAlarm;
	private static long latestAlarmTS = 0;
	/**
	 * Queue of BLE intents that arrive while isBusy is set; drained one by one at the end of
	 * parseBleIntent.
	 */
	private Vector<Intent> intentList = new Vector<Intent>();
	private PhoneDialer dialer;

	// This is the object that receives interactions from clients.
	private final IBinder binder = new IpcsAlarmBinder();

	private boolean isBusy = false;
	/**
	 * Keys are transaction numbers as strings; entries are never removed, and old ones simply stop
	 * blocking after 3 minutes.
	 */
	private Map<String, Long> blockList; // time stamp when last message from transaction was received
	private boolean isJustConnected = false; // used to discard initial flood of messages from BLE
	/**
	 * Counts consecutive null locations in setLocation; reset to 0 after any send.
	 */
	private int locationRetryCount = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Returning false means onRebind will not be called when a client binds again.
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		SmoothTTS.vibrate(this, 100);
		Log.e(LOG_TAG, "onUnbind!");
		return false;
	}

	@Override
	public void onTrimMemory (int newLevel) {
		super.onTrimMemory(newLevel);
		SmoothTTS.vibrate(this, 100);
		Log.e(LOG_TAG, "onTrimMemory! New level: " + newLevel);
	}

	@Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		SmoothTTS.vibrate(this, 100);
		Log.e(LOG_TAG, "onTaskRemoved!");
	}

	public void onCreate() {
		super.onCreate(); 

		// The lock is stored in a static field, so onStartCommand can detect later whether it was
		// released or nulled.
		PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipcs_service");
		if (wakeLock != null)
			wakeLock.acquire();

		if (!ipcsnotification.isActive()) ipcsnotification.setContext(this);

		ipcsnotification.enableRefreshHeartbeat(this);

		// Try to initialize location service
		ipcsnotification.initLocatingService(this);

		// Clear tag connection state from preferences
		if (ipcsnotification.getBgParam("tag_status").equals("connected")) ipcsnotification.setBgParam("tag_status", "lost");

		// Make sure hero_traceinterval exists
		String traceInterval = ipcsnotification.getBgParam("hero_traceinterval");
		// Both values are stored as strings and later parsed with Integer.parseInt, so the
		// defaults must stay numeric.
		if (traceInterval == null || traceInterval.length() == 0) ipcsnotification.setBgParam("hero_traceinterval", "60");
		// Make sure hero_tracelen exists
		String traceLen = ipcsnotification.getBgParam("hero_tracelen");
		if (traceLen == null || traceLen.length() == 0) ipcsnotification.setBgParam("hero_tracelen", "3600");
		dialer = new PhoneDialer();
		dialer.enablePhoneStateListener(this);
		// parseBleIntent and isTransactionBlocked use this map without a null check, so it must
		// exist before any button intent is handled.
		blockList = new HashMap<>();

		Log.i(LOG_TAG, "IpcsAlarmService service created");
	}

	/**
	 * Every path returns START_STICKY, so after being killed Android may restart the service with
	 * a null intent, which is handled first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!ipcsnotification.isActive()) ipcsnotification.setContext(this);

		if (intent == null) {
			Log.e(LOG_TAG, "Received onStartCommand with null intent");
			return IpcsAlarmService.START_STICKY;
		}
		Log.i(LOG_TAG, "Received onStartCommand with action " + intent.getAction());

		try {
			// The lock is null after onDestroy and may be released while the lock object still
			// exists, so both cases are handled; any failure is only logged and action dispatch
			// still goes on.
			if (wakeLock == null) {
				PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipcs_service");
		        wakeLock.acquire();
		        Log.i(LOG_TAG, "partial wake lock re-created: " + wakeLock.isHeld());
		    } else {
		    	if (!wakeLock.isHeld()) {
		    		wakeLock.acquire();
		    		Log.i(LOG_TAG, "partial wake lock re-acquire: " + wakeLock.isHeld());
		    	}
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (intent.getAction().equals("STARTFOREGROUND_ACTION")) {
			showNotification();
		} else if (intent.getAction().equals("HANDLEFOREGROUND_ACTION")) {
			Log.i(LOG_TAG, "Received Handle Foreground Intent, locked " + locked);
	        // Example: previousAlarm 10,000; an intent at 10,150 is dropped silently without
	        // buffering; one at 10,250 passes, and is buffered if locked, since 10,250 is not past
	        // 40,000.
	        long currentTimestamp = Calendar.getInstance().getTimeInMillis();

			// Disregard AlarmIntents that are closer than 200ms to last
			if (previousAlarm + 200 < currentTimestamp) {
				String enableRingtones = ipcsnotification.getBgParam("ringtones");
				Log.i(LOG_TAG, "Received Handle Foreground Intent, allow ringtones? " + enableRingtones);
				// This vibration and beep happen before the lock check, so they also run for
				// intents that end up buffered.
				if (enableRingtones != null && enableRingtones.equals("disabled")) {
					SmoothTTS.vibrateAndBeep(this, 1500);
				}

				// Unlock if previous (locked) alarm was handled over 30 secs ago.
				if (previousAlarm + 30000 < currentTimestamp) locked = false;

				if (locked == false) {
					// Setting the timestamp and the lock before handling means a second intent
					// within 30 s is buffered instead of started.
					previousAlarm = currentTimestamp;
					locked = true;

					String presetMsg = ipcsnotification.getBgParam("alarmdata");
					String alarmMsg = intent.getStringExtra("notification_msg");
					String notificationEvent = intent.getStringExtra("notification_event");
					String notificationEventId = intent.getStringExtra("notification_event_id");
					String soundPlan = intent.getStringExtra("notification_sound");
					String title = intent.getStringExtra("notification_title");
					Log.i(LOG_TAG, "Received Handle Foreground Intent, alarmdata: " + presetMsg + " notification_msg: " + alarmMsg + " notification_event: " + notificationEvent + " notification_title: " + title + " notification_event_id: " + notificationEventId);
					// With an event id, or with stored alarmdata plus an event, the detailed
					// handler runs; otherwise the one-argument handler fetches the alarm from the
					// server with the intent's notification_msg.
					if (notificationEventId != null || (presetMsg.length() != 0 && notificationEvent != null)) { // event id given, or alarmdata exists and action attribute given
						handleAlarm(alarmMsg, title, soundPlan, notificationEvent, notificationEventId);
					} else {
						handleAlarm(alarmMsg);
					}
					// No autoclose for passes, '?' events or tracking reminders
					if (notificationEventId == null || 
							!(notificationEventId.equals("?") ||
							notificationEventId.equals("tracking_reminder") ||
							notificationEventId.equalsIgnoreCase("PASS") || notificationEventId.equalsIgnoreCase("PASSDATA"))) {
						// start alarm monitoring
						ipcsnotification.startAlert(this, 60, "service");
					}
				} else {
					bufferedIntent = intent;
				}
			}
		} else if (intent.getAction().equals("ACTION_SHOW")) {
			// Sent by both the notification tap and its action button, as built in
			// showNotification.
			ipcsnotification.startApp(this);
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // collapse toolbar
		} else if (intent.getAction().equals("HANDLE_60s_ACTION")) {
			// Auto close timeout reached, complete alarm...
			Log.i(LOG_TAG, "Received complete HANDLE_60s_ACTION");
			// Runs the server fetch with an empty preset message; it does not clear the lock,
			// which only COMPLETEFOREGROUND_ACTION or the 30 s timeout does.
			handleAlarm("");
		} else if (intent.getAction().equals("COMPLETEFOREGROUND_ACTION")) {
			Log.i(LOG_TAG, "Received complete Foreground Intent locked" + locked);
			// The lock is cleared before the replay so the buffered intent is accepted; it still
			// passes the 200 ms check again, so a completion within 200 ms of the last alarm makes
			// the replayed intent be dropped.
			locked = false;
			handleBufferedIntent();
	    } else if (intent.getAction().equals("STOPFOREGROUND_ACTION")) {
			Log.i(LOG_TAG, "Received Stop Foreground Intent");
			// Removing the foreground notification and stopping leads to onDestroy, which releases
			// the wake lock.
			stopForeground(true);
			stopSelf();
		} else if (intent.getAction().equals("HANDLE_BUTTON_ACTION")) {
			parseBleIntent(intent);
		} else if (intent.getAction().equals("LOCATIONUPDATE_ACTION")) {
			// The params extra is read back as a raw Map; the sender must have put a serializable
			// map under that key.
			ipcsnotification.getLocation(this, (Map) intent.getSerializableExtra("params"));
		}

		return IpcsAlarmService.START_STICKY;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "In onDestroy");
		if (null != wakeLock) {
			// Nulling the static field makes the next onStartCommand create and acquire a new
			// lock.
			wakeLock.release();
			Log.i(LOG_TAG, "partial wake lock : " + wakeLock.isHeld());
			wakeLock = null;
		}

		// When destroyed, reset tag connection state on preferences
		if (ipcsnotification.getBgParam("tag_status").equals("connected")) ipcsnotification.setBgParam("tag_status", "lost");
	}

	/**
	 * phoneState picks the branch: 0 lost, 2 restored, 100 failed connect, 102 connection ready;
	 * DL_Status is only logged. Branches 0 and 2 fire only on a real change of stored status,
	 * while 100 and 102 run every time.
	 */
	public void onBleConnectionChange(int DL_Status, int phoneState) {
		String tagStatus = ipcsnotification.getBgParam("tag_status");
		Log.e(LOG_TAG, "onBleConnectionChange! Old status: " + tagStatus + " New status " + DL_Status + " New state " + phoneState);
		if (phoneState == 0 && !tagStatus.equals("lost")) {
			String title = "Smooth Lite";
			SmoothTTS.vibrate(this, 500);
			ipcsnotification.setBgParam("message", ipcsnotification.getBgParam("pair_lost_msg"));
			ipcsnotification.setBgParam("notification_event_id", "tracking_reminder");
			ipcsnotification.setBgParam("tag_status", "lost");
			ipcsnotification.sendResult("tag_status_change");
			ipcsnotification.wakeUp(this);
			ipcsnotification.openNewActivity(this);

			// Normal notification message...
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				new SmoothTTS(this, null).play(R.raw.luokka10, "", "");
			}
			ipcsnotification.showNotification(this, title, ipcsnotification.getBgParam("pair_lost_msg"), ipcsnotification.SOUND_ID_TAGUNPAIRED, "view:hero");
			if (!ipcsnotification.isActive()) ipcsnotification.startApp(this);
		} else if (phoneState == 2 && !tagStatus.equals("connected")) {
			String title = "Smooth Lite";
			SmoothTTS.vibrateAndBeep(this, 500);
			ipcsnotification.updateNewActivity(this, ipcsnotification.getBgParam("pair_restored_msg"));
			ipcsnotification.setBgParam("tag_status", "connected");
			ipcsnotification.sendResult("tag_status_change");
			ipcsnotification.wakeUp(this);
			
			ipcsnotification.showNotification(this, title, ipcsnotification.getBgParam("paired_msg"), ipcsnotification.SOUND_ID_TAGPAIRED, "view:hero");
		} else if (phoneState == 100) { // couldn't connect to found tag device...
			ipcsnotification.setBgParam("tag_status", "disconnected");
			ipcsnotification.clearNotification(ipcsnotification.NOTIFICATION_ID_TAGPAIRED);
			ipcsnotification.sendResult("tag_status_change");
			ipcsnotification.disableTraceLocationing("KEEP_ALIVE");
		} else if (phoneState == 102) { // tag device connected and connection ready for use...
			// Lets parseBleIntent block the first button message after connect if its sensorstate1
			// is 2.
			isJustConnected = true;
			ipcsnotification.setBgParam("tag_status", "connected");
			ipcsnotification.sendResult("tag_status_change");
			ipcsnotification.showNotification(this,	"Smooth Lite", ipcsnotification.getBgParam("paired_msg"), ipcsnotification.SOUND_ID_TAGPAIRED, "view:hero");

			// Enable keep alive tracing with the configured interval...
			String intervalStr = ipcsnotification.getBgParam("hero_gpsinterval"); // hero_gpsinterval defines when keep alive location is sent
	        Log.i(LOG_TAG, "@@ hero_gpsinterval 1 " + intervalStr);
	        // The default is written back so onAutoTraceReply can later parse hero_gpsinterval; a
	        // non-numeric stored value makes parseInt throw here.
	        if (intervalStr == null || intervalStr.length() == 0) {
				intervalStr = "300";
	        	ipcsnotification.setBgParam("hero_gpsinterval", intervalStr);
			}
			int interval = Integer.parseInt(intervalStr);
			ipcsnotification.enableTraceLocationing(this, "KEEP_ALIVE", interval, 0);
		}
	}

	private void handleAlarm(String presetMsg) {
		String server_uri = ipcsnotification.getBgParam("smooth_server");
		String resource_uri = ipcsnotification.getBgParam("smooth_resource");
		String token = ipcsnotification.getBgParam("smooth_token");
		// Built by plain concatenation, so a missing param appears as the text "null" inside the
		// URL.
		String url = server_uri + resource_uri + "?accessToken=" + token + "&reason=fcm";
		
		IpcsAlarmHandler.RequestPackage alarmGetter = new IpcsAlarmHandler.RequestPackage();
		alarmGetter.setMethod("GET");
		alarmGetter.setUrl(url);

		// Perform the doInBackground() method, passing in our request
		if (url != null) {
			IpcsAlarmHandler handler = new IpcsAlarmHandler(this, presetMsg);
			handler.execute(alarmGetter);
		}
	}

	private void handleAlarm(String msg, String title, String soundPlan, String notificationEvent, String notificationEventId) {
		// Passes are reported straight to the client as a JSON result without any request; if
		// building the JSON fails, a plain "refresh" result is sent.
		if ("PASS".equalsIgnoreCase(notificationEventId) || "PASSDATA".equalsIgnoreCase(notificationEventId)) {
			try {
				JSONObject result = new JSONObject();
				result.put("result", "pass");
				result.put("title", title);
				result.put("body", msg);
				ipcsnotification.sendResult(result);
			} catch (Exception e) {
				e.printStackTrace();
				ipcsnotification.sendResult("refresh");
			}
		} else {
			// The handler gets the alarm fields through its constructor; the request package is
			// left without method or URL.
			IpcsAlarmHandler handler = new IpcsAlarmHandler(this, msg, title, soundPlan, notificationEvent, notificationEventId);
			IpcsAlarmHandler.RequestPackage p = new IpcsAlarmHandler.RequestPackage();

			handler.execute(p);
		}
	}

	private void handleBufferedIntent() {
		if (bufferedIntent != null) {
			Log.i(LOG_TAG, "handleBufferedIntent");
			// Only alarm intents are replayed; startService re-enters onStartCommand with the
			// stored intent, and the field is cleared only after a replay.
			if (bufferedIntent.getAction().equals("HANDLEFOREGROUND_ACTION")) {
				startService(bufferedIntent);
				bufferedIntent = null;
			}
		}
	}

    private void createAlarm(Map<String, String> params) {
		Log.i(LOG_TAG, "createAlarm");
    	// Sends the token both in the query and, through sendHttpPost, as a Basic authorization
    	// header.
    	String url = ipcsnotification.getBgParam("smooth_server") + "ncp/?accessToken=" + ipcsnotification.getBgParam("smooth_token");
		sendHttpPost(url, params);
	}

	public void sendLocationUpdate(Map<String, String> params) {
		Log.i(LOG_TAG, "sendLocationUpdate");
    	String url = ipcsnotification.getBgParam("smooth_server") + "locations/";
		sendHttpPost(url, params);
	}

	private void sendTagInfo(Map<String, String> params) {
		Log.i(LOG_TAG, "sendTagInfo");
		String url = ipcsnotification.getBgParam("smooth_server") + "tag_info/";
		sendHttpPost(url, params);
	}

	/**
	 * Every POST built here carries Basic authorization with the stored token; the task is given
	 * this service instance.
	 */
	private void sendHttpPost(String url, Map<String, String> params) {
		IpcsAlarmHandler.RequestPackage p = new IpcsAlarmHandler.RequestPackage();
		p.setMethod("POST");
		p.setUrl(url);
		p.setParams(params);
		p.setAuthorization("Basic", ipcsnotification.getBgParam("smooth_token"));

		// Perform the doInBackground() method, passing in our request
		IpcsAlarmHandler.HttpHandlerTask httpTask = new IpcsAlarmHandler.HttpHandlerTask(this);
		httpTask.execute(p);
	}

    private void showNotification() {
        Intent notificationIntent = new Intent(this, IpcsAlarmService.class);
        notificationIntent.setAction("ACTION_SHOW");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both PendingIntents use request code 0 and the same ACTION_SHOW service intent, so
        // Android resolves them to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);
        
        
    	String button_texts = ipcsnotification.getBgParam("buttons");
    	// The action label is the first comma-separated entry of "buttons", e.g. "Open,Close"
    	// gives "Open"; a null setting stays null.
    	String btn = button_texts != null ? button_texts.split(",")[0] : button_texts;
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "smoothlite.alarm");

        builder
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_small)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
        		.setContentTitle("Smooth Lite")
                .setContentText(ipcsnotification.getBgParam("SL_IS_ACTIVE"));

        		Intent showIntent = new Intent(this, IpcsAlarmService.class);
        		showIntent.setAction("ACTION_SHOW");
        		PendingIntent pendingShowIntent = PendingIntent.getService(this, 0, showIntent, 0);

        		builder.addAction(new NotificationCompat.Action(R.drawable.icon, 
        				btn, 
        				pendingShowIntent));

        Notification notification = builder.build();

        // Uses the same notification id as updateNotification, so either call replaces the other's
        // notification.
        startForeground(ipcsnotification.NOTIFICATION_ID_SERVICE, notification);
    }

    private void updateNotification() {
        Intent notificationIntent = new Intent(this, IpcsAlarmService.class);
        notificationIntent.setAction("ACTION_SHOW");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);
       
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "smoothlite.alarm");
       
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle("Smooth Lite");
        bigStyle.bigText("testiprintti");

        builder.setStyle(bigStyle);
        builder.setSmallIcon(R.drawable.ic_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_MAX);

        Notification notification = builder.build();

        // Calling startForeground again with the same id replaces the shown service notification.
        startForeground(ipcsnotification.NOTIFICATION_ID_SERVICE, notification);
    }

    public static void setLatestAlarm(int id) {
		latestAlarm = id;
		// The timestamp starts the 15 s window checked by getLatestAlarm.
		latestAlarmTS = Calendar.getInstance().getTimeInMillis();
	}

    // Latest alarm is valid for 15 seconds
    public static int getLatestAlarm() {
        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
		int ret = -1;
		// Strict comparison: set at 100,000, a read at 114,999 returns the id and at 115,000
		// returns -1.
		if (latestAlarmTS + 15000 > currentTimestamp) {
			ret = latestAlarm;
			Log.i(LOG_TAG, "getLatestAlarm: " + ret);
		}
		return ret;
	}

	public void getLocation(Intent intent) {
	}

    public void setLocation(Location location, Map<String, String> params) {
		// Example: three null locations raise the count 0 to 3 and reschedule each time; a fourth
		// null passes with lat and lon 0, giving address "lat:0.0,lng:0.0" and accuracy "0.0".
		if (location == null && locationRetryCount < 3) {
			Log.e(LOG_TAG, "Location not available!");
			locationRetryCount++;
			ipcsnotification.scheduleLocationUpdate(this, 20, params);
			return;
		}
		double lat = location != null ? location.getLatitude() : 0;
		double lon = location != null ? location.getLongitude() : 0;
		locationRetryCount = 0;
		
		ipcsnotification.wakeUp(this);

			// The caller's params map is changed in place before it is posted.
			params.put("address", "lat:" + lat + ",lng:" + lon);
			params.put("accuracy", String.valueOf(location != null ? location.getAccuracy() : 0f));

			createAlarm(params);
			ipcsnotification.removeLocationUpdates();
    }

	/* Parses BLE intent, checks transaction is new and sends alarm or tag info */
	public void parseBleIntent(Intent i) {
		Log.i(LOG_TAG, "@@@ parseBleIntent");
		// While busy, the intent is queued and handled later from the drain step at the end of
		// this method.
		if (isBusy) {
			intentList.add(i);
			return;
		}

		String characteristic = i.getStringExtra("charasteristic");
		String service = i.getStringExtra("service");
		byte[] arr = i.getByteArrayExtra("content");
		IpcsMessage msg = new IpcsMessage(arr);
		IpcsMessage.IpcsMessagePayload payload = msg.getPayload();
		String transaction = String.valueOf(msg.getFlag("transaction"));
		// A count above 1 marks a double press; otherwise the sensor name from the message is used
		// as the press type.
		String presstype = msg.getFlag("sensorstate2") > 1 ? "Double" : msg.getSensor();
		Log.d(LOG_TAG, "@@@ parseBleIntent rceived BLE data: " + Arrays.toString(arr));
		// Only advertisement indications that carry a sensor are treated as button presses; the
		// battery check below runs for every message.
		if (msg.getSensor() != null && msg.messageId == IpcsMessage.DEVICE_ADV_IND_ID) {
			StringBuilder data = new StringBuilder();
			for(byte b:arr) {
			    if(data.length() > 0) {
			        data.append(':');
		        }
		        // Formats each byte as unsigned hex, e.g. bytes 3 and -1 give "03:ff".
		        data.append(String.format("%02x", b));
			}
			Log.i(LOG_TAG, "parseBleIntent DATA: " + data);
			Log.i(LOG_TAG, "parseBleIntent presstype: " + presstype);
			Log.i(LOG_TAG, "parseBleIntent IpcsMessage: " + msg.getMessage());

			// Block the transaction when sensorstate1 is 2 on the first message after connect.
			if (msg.getFlag("sensorstate1") == 2 && isJustConnected) {
				Calendar cal = Calendar.getInstance();
				long timeStamp = cal.getTimeInMillis(); // Add transaction to block list...
				blockList.put(transaction, timeStamp);
				isJustConnected = false;
			}

			// An accepted transaction is stamped now, so repeats within 3 minutes are ignored;
			// blocked repeats do not refresh the stamp, e.g. received at 0:00 and 2:59, accepted
			// again at 3:01.
			if (!isTransactionBlocked(transaction)) {
				Calendar cal = Calendar.getInstance();
				long timeStamp = cal.getTimeInMillis(); // Add transaction to block list...
				blockList.put(transaction, timeStamp);

				// ButtonDown only wakes up, other press types send an alarm with location
				if (presstype.indexOf("ButtonDown") == 0) {
					SmoothTTS.vibrate(this, 400);
					ipcsnotification.wakeUp(this);
				} else {
					SmoothTTS.vibrate(this, 800);
					Map<String, String> params = new HashMap<String, String>();
					params.put("ipcs_id", String.valueOf(msg.ipcsId));
					params.put("devicetype", String.valueOf(payload.deviceType));
					params.put("sensordata", payload.sensorData);
					params.put("transaction", String.valueOf(msg.getFlag("transaction")));
					params.put("sensor", String.valueOf(msg.getFlag("sensorid")));
					params.put("button_id", String.valueOf(msg.getFlag("sensorstate1")));
					params.put("count", String.valueOf(msg.getFlag("sensorstate2")));
					params.put("button_type", "button");
					params.put("presstype", presstype);
					String tagtestmode = ipcsnotification.getBgParam("tagtestmode");
					if (tagtestmode != null && tagtestmode.equals("enabled")) {
						params.put("tagtestmode", tagtestmode);
					}
					// The alarm is not posted here; setLocation, when called with these params,
					// adds address and accuracy and posts them through createAlarm.
					ipcsnotification.getLocation(this, params);
				}
			}
		}
		if (msg.hasFlag("battery")) {
			ipcsnotification.showNotification(this, "Smooth Lite", "Received battery indication", ipcsnotification.SOUND_ID_TAGPAIRED);
			SmoothTTS.vibrate(this, 1500);
			Log.i(LOG_TAG, "Received battery indication: " + msg.getFlag("battery"));
			Map<String, String> params = new HashMap<String, String>();
			params.put("ipcs_id", String.valueOf(msg.ipcsId));
			params.put("devicetype", String.valueOf(payload.deviceType));
			params.put("state", String.valueOf(msg.getFlag("state")));
			params.put("battery", String.valueOf(msg.getFlag("battery")));
			sendTagInfo(params);
		}

		// Queued intents are drained by recursion, one per nested call, before isBusy is cleared.
		if (!intentList.isEmpty()) {
			i = intentList.remove(0);
			parseBleIntent(i); 
		}
		isBusy = false;
	}

	public void onPostExecute(String response) { // AsyncTask...
		if (response == null) {
			Log.e(LOG_TAG, "Received NULL response in Alarm generation");
		} else {
			try {
				// {"action": "Button101", "result": "pass", "route_id": "0", "alarmdata": "Testitekstiä.."}
				JSONObject result = new JSONObject(response);
				Log.i(LOG_TAG, "Alarm generated, response: " + result.toString());
				String action = result.getString("action");
				// AUTO_TRACE is matched ignoring case; the button101 check is a case-sensitive
				// substring search combined with route_id 0.
				if (action.equalsIgnoreCase("AUTO_TRACE")) {
					// Handle Auto Trace toggling
					onAutoTraceReply(result);
				} else if (action.indexOf("button101") >= 0 && result.getInt("route_id") == 0) {
					ipcsnotification.setBgParam("route_id", "0");

					// Stop keep alive tracing (if active) and enable auto tracing...
					ipcsnotification.disableTraceLocationing("KEEP_ALIVE");
			        // Relies on the default "60" stored in onCreate; a missing key or bad number
			        // throws and is caught below, after keep-alive tracing has already been turned
			        // off.
			        int interval = Integer.parseInt(ipcsnotification.getBgParam("hero_traceinterval"));
			        ipcsnotification.enableTraceLocationing(this, "AUTO_TRACE", interval, 300);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onAutoTraceReply(JSONObject replyObj) {
		try {
			String traceResult = replyObj.getString("result");
			String routeId = replyObj.getString("route_id");
			Log.i(LOG_TAG, "onAutoTraceReply, result: " + traceResult + " route " + routeId);
			// Only "created" and "closed" change state; any other result is only logged.
			if (traceResult.equals("created")) {
				ipcsnotification.setBgParam("route_id", routeId);
				ipcsnotification.sendResult("trace_on");
			} else if (traceResult.equals("closed")) {
				// Stop auto tracing and enable keep alive tracing configured...
				ipcsnotification.setBgParam("route_id", "0");
				ipcsnotification.disableTraceLocationing("AUTO_TRACE");
				// If hero_gpsinterval was never stored, parseInt throws after AUTO_TRACE is
				// disabled, so neither keep-alive tracing nor trace_off follows.
				int interval = Integer.parseInt(ipcsnotification.getBgParam("hero_gpsinterval")); // hero_gpsinterval defines when keep alive location is sent
				ipcsnotification.enableTraceLocationing(this, "KEEP_ALIVE", interval, 0);
				ipcsnotification.sendResult("trace_off");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Sends DEVICE_ADV_CNF for the given transaction to the tag */
	private void send_DEVICE_ADV_CNF(String transaction) {
		// Device and inbox numbers come from stored settings and must be decimal integers.
		int device = Integer.parseInt(ipcsnotification.getBgParam("tag_device"));
		int service = Integer.parseInt(ipcsnotification.getBgParam("tag_inbox"));
		// The decimal transaction becomes hex padded to two digits before replacing XX, e.g. "5"
		// gives "05" and "26" gives "1a"; values up to 255 keep two digits.
		String txCode = Integer.toHexString(Integer.parseInt(transaction));
		String d = "035cXX400000005f00";
		d = d.replace("XX", txCode.length() == 1 ? "0" + txCode : txCode);
		byte[] arr = hexStringToByteArray(d);
		Log.i(LOG_TAG, "send_DEVICE_ADV_CNF Sending Data: " + d + " to device " + device + " inbox " + service);
		Log.d(LOG_TAG, "send_DEVICE_ADV_CNF data: " + Arrays.toString(arr));
		ipcsnotification.getBLE().writeCharacteristic(device, service, arr);
	}

	private boolean isTransactionBlocked(String transaction) {
		if (blockList.containsKey(transaction)) {
			Calendar cal = Calendar.getInstance();
			long now = cal.getTimeInMillis();
			long lastRecv = blockList.get(transaction);
			// 3*60*1000 is 180,000 ms; a transaction stamped at 0 is blocked until just before
			// 180,000.
			if (lastRecv + 3*60*1000 > now) { // block transaction for 3 mins...
				return true;
			}
		}
		return false;
	}

	// Converts a hex string to a byte array
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair of hex characters forms one byte, e.g. "5f" gives 95 and "ff" gives 255
	        // cast to -1; the string must have even length, and non-hex characters give wrong
	        // bytes without any error.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	            + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}

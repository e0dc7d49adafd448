/*
 * Schedules and cancels local notifications for a Unity app on Android through AlarmManager.
 * GetInstance must run first: it caches the current Unity activity, its application context and
 * the saved log flag in static fields that the other methods read. ScheduleLocalNotification
 * registers a wake-up alarm that broadcasts to NotificationService and records the alarm's request
 * code in the NotificationsPrefs store. RemoveAllActiveNotifications replays those codes to cancel
 * the alarms, then empties the store, while ShowLog saves the log flag where NotificationService
 * also reads it.
 */
package com.gardero.unityplugins.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.Map;

public class LocalNotificationsManager {

	/**
	 * Sent as the notification id with every scheduled alarm; the shown code never changes it, so
	 * every posted notification carries the same id.
	 */
	private static int NOTIF_ID = 241521;
	private static final String PREFS_NAME = "NotificationsPrefs";
	private static final String LOG_TAG = "NotificationServiceSS";

	private static Context appContext;
	private static Activity appActivity;
	private static boolean showLog;

	private static LocalNotificationsManager _instance;

	/**
	 * Creates the instance lazily on the first call; later calls return it without refreshing the
	 * cached activity or log flag.
	 */
	public static LocalNotificationsManager GetInstance() {
		if (_instance == null) {
			_instance = new LocalNotificationsManager();

			appActivity = UnityPlayer.currentActivity;
			appContext = appActivity.getApplicationContext();

			showLog = appActivity.getSharedPreferences(NotificationService.SHOULD_SHOW_LOG_PREF, Context.MODE_PRIVATE).getBoolean(NotificationService.SHOW_LOG_KEY, false);
		}

		return _instance;
	}

	public void ScheduleLocalNotification(Date date, String title, String message, String soundName){
		Intent intentAlarm = new Intent(appActivity, NotificationService.class);

		intentAlarm.putExtra(NotificationService.NOTIFICATION_ID, NOTIF_ID);
		if(title != null)	intentAlarm.putExtra(NotificationService.NOTIFICATION_TITLE, title);
		if(message != null)	intentAlarm.putExtra(NotificationService.NOTIFICATION_MESSAGE, message);
		if(soundName != null)	intentAlarm.putExtra(NotificationService.NOTIFICATION_SOUND_PATH, soundName);

		// The request code keeps each PendingIntent distinct, since these intents otherwise
		// compare equal (extras are ignored in that match); the long clock value is narrowed to
		// its low 32 bits.
		int intentId = (int)System.currentTimeMillis();

		PendingIntent piAlarm = PendingIntent.getBroadcast(appContext, intentId, intentAlarm, 0);

		AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it is
		// reached.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), piAlarm);

		// Recorded so RemoveAllActiveNotifications can rebuild a matching PendingIntent later.
		SaveNotificationToPrefs(intentId);

		if(showLog){
			Log.v(LOG_TAG, "Local notification has been scheduled for "+date.toString()+" with title: "+ title + " and message: " + message);
		}
	}

	public void RemoveAllActiveNotifications(){
		AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences  prefsManager = appActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Map<String, ?> notifications = prefsManager.getAll();



		Object[]notificationIds = notifications.keySet().toArray();
		for (int i = 0; i < notificationIds.length; i++) {
			Integer id = (Integer) notifications.get(notificationIds[i]);
			Intent intentAlarm = new Intent(appActivity, NotificationService.class);
			// FLAG_NO_CREATE only looks up an existing PendingIntent and never makes one; this
			// bare intent still matches because extras are not compared.
			PendingIntent piAlarm = PendingIntent.getBroadcast(appContext, id, intentAlarm, PendingIntent.FLAG_NO_CREATE );

			// No pending intent left for this id (e.g. the alarm already fired)
			if(piAlarm != null){
				alarmManager.cancel(piAlarm);
			}
		}

		// Cleared only after the loop, because the loop reads its ids from this store.
		SharedPreferences.Editor editor = prefsManager.edit();
		//Remove all key-value pairs
		editor.clear();
		editor.commit();

		if(showLog){
			Log.v(LOG_TAG, "Local notifications available left: "+prefsManager.getAll().size());
		}


	}

	public void ShowLog(boolean show){
		SharedPreferences  prefsManager = appActivity.getSharedPreferences(NotificationService.SHOULD_SHOW_LOG_PREF,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsManager.edit();

		editor.putBoolean(NotificationService.SHOW_LOG_KEY, show);
		showLog = show;
		editor.commit();
	}

	private void SaveNotificationToPrefs(int intentId){

		SharedPreferences  prefsManager = appActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsManager.edit();


		// The key is a second clock read and only needs to be unique; the stored value is the
		// request code.
		String mapKey = String.valueOf(System.currentTimeMillis());
		editor.putInt(mapKey, intentId);

		editor.commit();
	}
}

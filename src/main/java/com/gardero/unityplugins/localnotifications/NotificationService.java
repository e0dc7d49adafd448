/*
 * Receives the alarm broadcasts set up by LocalNotificationsManager and turns each into a
 * status-bar notification, unless this app's package owns the most recent task. onReceive reloads
 * the log flag from shared preferences on every broadcast, then hands off to showNotification.
 * showNotification reads the id, title, message and optional sound name from the intent extras and
 * builds a notification whose tap relaunches the app. If the sound name is present, it is mapped
 * to a raw resource URI before the notification is posted.
 */
package com.gardero.unityplugins.localnotifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class NotificationService extends BroadcastReceiver {

    public static final String NOTIFICATION_TITLE = "NotifTitle";
    public static final String NOTIFICATION_MESSAGE = "NotifMessage";
    public static final String NOTIFICATION_SOUND_PATH = "NotifSoundName";
    public static final String NOTIFICATION_ID = "NotifId";
	public static final String SHOULD_SHOW_LOG_PREF = "ShouldShowLogPlayerPref";
	public static final String SHOW_LOG_KEY = "ShouldShowLog";
    private static final String LOG_TAG = "NotificationServiceSS";

	private static boolean showLog;

    @Override
    public void onReceive(Context context, Intent intent){
		SharedPreferences  prefsManager = context.getSharedPreferences(SHOULD_SHOW_LOG_PREF,Context.MODE_PRIVATE);
		// Reloaded on every broadcast because the static field starts false whenever the receiver
		// runs in a fresh process.
		showLog = prefsManager.getBoolean(SHOW_LOG_KEY, false);
		showNotification(context, intent);
	}

	private void showNotification(Context context, Intent intent) {

		if(!isApplicationActive(context)){

			int notificationid = intent.getExtras().getInt(NOTIFICATION_ID);
			String notifMessage = intent.getExtras().getString(NOTIFICATION_MESSAGE);
			String notifTitle = intent.getExtras().getString(NOTIFICATION_TITLE);
			String notifSoundPath = intent.getExtras().getString(NOTIFICATION_SOUND_PATH);

			if(showLog){
				Log.v(LOG_TAG, "Will show notification with title: " + notifTitle + " and message: " + notifMessage);
			}

			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

			notificationIntent.putExtra(NOTIFICATION_ID, notificationid);
			// CLEAR_TOP with SINGLE_TOP brings an existing activity of the app forward instead of
			// stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notif = new Notification(context.getApplicationInfo().icon, notifMessage, System.currentTimeMillis());
			notif.setLatestEventInfo(context, notifTitle, notifMessage, pendingIntent);

			// The sound name is optional
			if(notifSoundPath != null){
				notifSoundPath = RemoveTerminationFromFilename(notifSoundPath, ".wav");
				notifSoundPath = RemoveTerminationFromFilename(notifSoundPath, ".mp3");
				notifSoundPath = RemoveTerminationFromFilename(notifSoundPath, ".aiff");
				notifSoundPath = RemoveTerminationFromFilename(notifSoundPath, ".caf");

				notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notifSoundPath);
			}
			// The pattern alternates off and on durations in milliseconds: wait 100, buzz 250,
			// pause 100, buzz 500.
			notif.vibrate = new long[] { 100, 250, 100, 500};

			// Posting with an id that is already shown replaces that notification instead of
			// adding another.
			notificationManager.notify(notificationid, notif);
		}else{
			if(showLog){
				Log.v(LOG_TAG, "Application is active. Can not show local notification!");
			}
		}
	}

	/**
	 * String.replace removes every occurrence, not only a trailing one, so "a.wav.wav" becomes
	 * "a".
	 */
	private String RemoveTerminationFromFilename(String fileName, String termination){
		String finalName = fileName;
		if(finalName.contains(termination)){
			finalName = fileName.replace(termination, "");
		}

		return finalName;
	}

	private boolean isApplicationActive(Context context) {
		boolean active = false;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent, and counts the app as active when that
		// task's top activity belongs to this package, compared ignoring case.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		// An empty task list leaves active false, so the notification is shown.
		if (taskInfo.size() > 0) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			active = componentInfo.getPackageName().equalsIgnoreCase(context.getPackageName());
		}
		return active;
	}
}

package com.gardero.runningman.rm4399;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.gardero.unityplugins.localnotifications.LocalNotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * The start: does Unity's part and no more. Launches the app from its manifest with the SIM
 * operator of -Dsim (none when it is not given), sends each command of -Dcommands (comma-separated)
 * to RunningMan.sendToEclipse, and prints each message that reaches Unity and each toast shown.
 * With -Dnotification=title,message,sound it also schedules that notification, lets its alarm fire
 * and prints the notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private int unitySeen;
	private int toastsSeen;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningMan game = RunningManTest.launch(System.getProperty("sim"));
		print("launched with SIM operator " + System.getProperty("sim"));

		for (String command : System.getProperty("commands", "").split(",")) {
			if (command.isEmpty()) continue;
			game.sendToEclipse(command);
			print("sent " + command);
		}

		String notification = System.getProperty("notification");
		if (notification != null) {
			String[] parts = notification.split(",", -1);
			LocalNotificationsManager.GetInstance().ScheduleLocalNotification(new Date(System.currentTimeMillis() + 60000),
					parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
			ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			print("scheduled and fired " + notification);
			for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				System.out.println("  notification: " + shadowOf(posted).getContentTitle() + " / "
						+ shadowOf(posted).getContentText() + ", sound " + posted.sound);
			}
		}
	}

	private void print(String step) {
		ShadowLooper.idleMainLooper();
		System.out.println(step);
		var unity = ShadowLog.getLogsForTag("AndroidManager.AndroidLog");
		for (; unitySeen < unity.size(); unitySeen++) {
			System.out.println("  to Unity: " + unity.get(unitySeen).msg);
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}

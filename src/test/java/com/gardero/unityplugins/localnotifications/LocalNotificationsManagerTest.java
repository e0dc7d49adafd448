/*
 * Checks the local notification flow end to end. Scheduling sets an RTC_WAKEUP alarm whose intent
 * targets NotificationService, carries the title, message and sound as extras, and saves one entry
 * in NotificationsPrefs. Removing all cancels those alarms and clears the entries. Firing an alarm
 * posts the notification unless the game is the top task. Before each test the manager's singleton
 * is cleared and the game launched; tests then fire every alarm by hand and inspect posted
 * notifications and the NotificationServiceSS log.
 */
package com.gardero.unityplugins.localnotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.gardero.runningman.rm4399.R;
import com.gardero.runningman.rm4399.RunningMan;
import com.gardero.runningman.rm4399.RunningManTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	/**
	 * A minute ahead, so the alarm stays pending until a test fires it by hand.
	 */
	private final Date date = new Date(System.currentTimeMillis() + 60000);

	/** Each test is a new process: the game runs, and Unity asks for the manager afresh. */
	@Before
	public void newProcess() throws Exception {
		// Nulling the private static _instance makes the next GetInstance call build a new manager
		// for this test.
		Field instance = LocalNotificationsManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Starts the game so each test runs with the app's activity up, as Unity would.
		RunningManTest.launch("46001");
	}

	private List<Notification> posted() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private void fireAll() {
		// Fires every pending alarm and then drains the main looper, so work posted by the fired
		// intents has run before assertions.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachScheduleSetsAnAlarmAndSavesItsCode() {
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", "chime.mp3");
		// A schedule with null message and sound still counts, giving two alarms and two saved
		// entries.
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Again", null, null);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		assertEquals(date.getTime(), scheduled.get(0).getTriggerAtMs());
		Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
		assertEquals("Come back", fired.getStringExtra(NotificationService.NOTIFICATION_TITLE));
		assertEquals("Energy is full", fired.getStringExtra(NotificationService.NOTIFICATION_MESSAGE));
		assertEquals("chime.mp3", fired.getStringExtra(NotificationService.NOTIFICATION_SOUND_PATH));
		assertEquals(2, app.getSharedPreferences("NotificationsPrefs", Context.MODE_PRIVATE).getAll().size());
	}

	@Test
	public void removeAllCancelsEverySavedAlarm() {
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", null);
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Again", "Still full", null);

		LocalNotificationsManager.GetInstance().RemoveAllActiveNotifications();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(app.getSharedPreferences("NotificationsPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void logsOnlyWhenTheSwitchIsOn() {
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", null);
		fireAll();
		// Logging is off by default, so firing an alarm writes nothing under this tag.
		assertTrue(ShadowLog.getLogsForTag("NotificationServiceSS").isEmpty());

		LocalNotificationsManager.GetInstance().ShowLog(true);
		// Removing all first cancels the earlier alarm, so the three expected entries come from
		// the single alarm scheduled next.
		LocalNotificationsManager.GetInstance().RemoveAllActiveNotifications();
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", null);
		fireAll();

		assertEquals(3, ShadowLog.getLogsForTag("NotificationServiceSS").size());
	}

	@Test
	public void firedAlarmPostsTheNotification() {
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", "chime.mp3");
		fireAll();

		assertEquals(1, posted().size());
		Notification notification = posted().get(0);
		assertEquals(R.drawable.app_icon, notification.icon);
		assertEquals("Come back", shadowOf(notification).getContentTitle());
		assertEquals("Energy is full", shadowOf(notification).getContentText());
		assertEquals(RunningMan.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The sound name chime.mp3 becomes a raw resource URI in the app's package, with the
		// extension dropped.
		assertEquals("android.resource://com.gardero.runningman.rm4399/raw/chime", notification.sound.toString());
		assertArrayEquals(new long[] {100, 250, 100, 500}, notification.vibrate);
	}

	@Test
	public void noNotificationWhileTheAppIsInFront() {
		// Reporting RunningMan as the top activity makes the app count as in front, so a fired
		// alarm must post nothing.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, RunningMan.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(front));
		LocalNotificationsManager.GetInstance().ScheduleLocalNotification(date, "Come back", "Energy is full", null);
		fireAll();

		assertTrue(posted().isEmpty());
	}
}

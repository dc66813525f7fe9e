/*
 * Checks that local notifications scheduled through LocalNotificationService become wake-up
 * alarms. When those alarms fire, the notification goes straight to the game while MainActivity is
 * in the foreground, and is posted to the NotificationManager while the activity is paused. Alarms
 * are fired by hand through Robolectric's ShadowAlarmManager, and the main looper is then idled so
 * the work the delivery queued runs before the asserts. The third test reads the ids the service
 * keeps in UserDataService under LocalNotification_ keys, to show how ids are handed out and that
 * removing notifications does not rewind them.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {

	private ActivityController<MainActivity> mApp;
	private LocalNotificationService mNotifications;
	/**
	 * Shadows of the activity's AlarmManager and NotificationManager, read to see scheduled alarms
	 * and posted notifications.
	 */
	private ShadowAlarmManager mAlarms;
	private ShadowNotificationManager mPosted;

	@Before
	public void setUp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mNotifications = DI.getRootInjector().getInstance(LocalNotificationService.class);
		mAlarms = shadowOf(mApp.get().getSystemService(AlarmManager.class));
		mPosted = shadowOf(mApp.get().getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/** Fires the next alarm as AlarmManager would when its time comes. */
	private void fireNext() {
		// peekNextScheduledAlarm takes the earliest pending alarm, fireAlarm sends its
		// PendingIntent, and idling the main looper runs what that delivery posted.
		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduledNotificationIsHandedToTheGameInTheForeground() {
		// The time is given in seconds: 1900000000 becomes the alarm trigger 1900000000000 ms, the
		// seconds times 1000.
		mNotifications.scheduleNotification("daily", 1900000000, "Your reward is waiting", "notification.wav", "{\"reward\":5}");
		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(1900000000000L, alarm.getTriggerAtMs());
		fireNext();
		// With the activity resumed, the payload is handed to MainActivity's handleNotification
		// and logged, and nothing is posted.
		assertTrue(Harness.logged("MainActivity", "handleNotification(3): daily \"Your reward is waiting\" {\"reward\":5}"));
		assertTrue(mPosted.getAllNotifications().isEmpty());
	}

	@Test
	public void inTheBackgroundNotificationsArePostedAndTheTapCarriesTheLatest() {
		// Pausing the activity sends fired alarms to the NotificationManager instead of the game.
		mApp.pause();
		mNotifications.scheduleNotification("a", 1900000000, "First", "notification.wav", "{\"n\":1}");
		// b triggers 60 seconds after a, so the first fireNext delivers a and the second delivers
		// b.
		mNotifications.scheduleNotification("b", 1900000060, "Second", "notification.wav", "{\"n\":2}");
		fireNext();
		Notification first = mPosted.getNotification(0);
		assertEquals("First", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The sound name is turned into a path to a file that must exist on disk.
		assertTrue(first.sound.getPath().endsWith("notification.wav") && new File(first.sound.getPath()).isFile());

		fireNext();
		// After the second alarm there is still one posted notification, a summary whose text
		// lines list both messages in firing order, and whose tap intent opens MainActivity with
		// the id and extra params of the latest one, b.
		assertEquals(1, mPosted.size());
		Notification summary = mPosted.getNotification(0);
		assertArrayEquals(new CharSequence[] { "First", "Second" }, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		Intent tap = shadowOf(summary.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("b", tap.getStringExtra("notification_id"));
		assertEquals("{\"n\":2}", tap.getStringExtra("extra_params"));
	}

	@Test
	public void removingOneOrAllKeepsTheIdCounter() {
		UserDataService userData = DI.getRootInjector().getInstance(UserDataService.class);
		mNotifications.scheduleNotification("a", 1900000000, "A", null, "{}");
		mNotifications.scheduleNotification("b", 1900000000, "B", null, "{}");
		mNotifications.scheduleNotification("c", 1900000000, "C", null, "{}");
		// c, the third scheduled, gets 1002, and maxUniqueId holds the next id, 1003.
		assertEquals("1002", userData.get("LocalNotification_c"));
		assertEquals("1003", userData.get("LocalNotification_maxUniqueId"));

		// Removing one notification deletes its key and cancels its alarm, leaving two pending.
		mNotifications.removeNotification("a");
		assertNull(userData.get("LocalNotification_a"));
		assertEquals(2, pendingAlarms());

		// removeAllNotification clears every id key but leaves maxUniqueId at 1003, so d gets 1003
		// and no earlier id is reused.
		mNotifications.removeAllNotification();
		assertNull(userData.get("LocalNotification_b"));
		assertNull(userData.get("LocalNotification_c"));
		assertEquals(0, pendingAlarms());
		assertEquals("1003", userData.get("LocalNotification_maxUniqueId"));
		mNotifications.scheduleNotification("d", 1900000000, "D", null, "{}");
		assertEquals("1003", userData.get("LocalNotification_d"));
	}

	/**
	 * A listed alarm counts only while its PendingIntent is not cancelled, so alarms cancelled
	 * through their PendingIntent are left out even if the shadow still lists them.
	 */
	private int pendingAlarms() {
		int pending = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			pending += shadowOf(alarm.operation).isCanceled() ? 0 : 1;
		}
		return pending;
	}
}

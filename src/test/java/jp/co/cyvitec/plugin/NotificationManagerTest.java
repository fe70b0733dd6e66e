/*
 * Exercises the plugin's notification paths under Robolectric. It covers a push message passing
 * from the broadcast receiver through GCMIntentService to a shown notification, registration id
 * storage, alarms being scheduled, fired and cancelled, and shown notifications being cancelled.
 * setUp gives each test a fresh Unity current activity, the application, the platform notification
 * manager whose shadow the assertions read, and a new plugin instance. Alarms are fired by
 * replaying the intent saved in the scheduled PendingIntent, so no time has to pass.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
	private Application app;
	private android.app.NotificationManager shown;
	private NotificationManager plugin;

	@Before
	public void setUp() {
		// Set before anything else so that code under test reading UnityPlayer.currentActivity
		// finds a live, fully set-up activity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
		// Fully qualified because the plugin class has the same simple name; shown notifications
		// are read from this platform manager's shadow.
		shown = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		plugin = new NotificationManager();
	}

	/**
	 * Builds the extras a push carries, all as strings; a null argument still puts the key, with a
	 * null value.
	 */
	private static Intent message(String title, String text, String badge) {
		return new Intent().putExtra("title", title).putExtra("message", text).putExtra("badge", badge);
	}

	@Test
	public void gcmMessageIsShownAsNotification() {
		// The receiver is expected to pass the message on by starting a service, and Robolectric
		// does not run started services by itself, so the test takes that intent and calls
		// onHandleIntent directly.
		new GCMBroadcastReceiver().onReceive(app, message("Gift", "A present", "3").setAction("com.google.android.c2dm.intent.RECEIVE"));
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		StatusBarNotification push = shown.getActiveNotifications()[0];
		assertEquals("push_tag", push.getTag());
		// A message without an id is expected to be shown under the fixed tag with an id of 10000
		// or more.
		assertTrue(push.getId() >= 10000);
		assertEquals("Gift", push.getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A present", push.getNotification().extras.getString(Notification.EXTRA_TEXT));
		// A message with id "7" and no title is expected to be shown under that id with "AppBase"
		// as its title.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(message(null, "untitled", null).putExtra("id", "7"));
		assertEquals("AppBase", shadowOf(shown).getNotification("push_tag", 7).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void registrationIsStoredReusedAndCleared() throws Exception {
		plugin.GCMRegister();
		// GCMRegister finishes in the background, so the main looper is run until a non-empty id
		// appears or ten seconds pass.
		TestSupport.await(() -> !plugin.getRegistrationId().isEmpty());
		String id = plugin.getRegistrationId();
		assertEquals(id, GCMRegistrar.getRegistrationId(app));
		// A new plugin instance must return the same id at once, without waiting, so the id is
		// kept by GCMRegistrar rather than by the instance.
		NotificationManager again = new NotificationManager();
		again.GCMRegister();
		assertEquals(id, again.getRegistrationId());
		plugin.clearRegistrationId();
		// A cleared id reads back as an empty string, not null.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void alarmsAreScheduledCheckedFiredAndCancelled() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// One-shot alarm with tag "daily", id 1, trigger at 5000 ms and badge 2; the shadow
		// records it with a zero interval.
		plugin.setNotificationAlarm("daily", 1, 5000L, "Title", "Message", "data", false, 2);
		ScheduledAlarm once = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(5000L, once.getTriggerAtMs());
		assertEquals(0L, once.getIntervalMs());
		// A repeating alarm with DAY is expected to use the same interval CalendarUnit gives,
		// 86400000 ms.
		plugin.setNotificationAlarmRepeating("daily", 2, 6000L, "Title", "Message", "data", false, 2, CalendarUnit.DAY);
		assertEquals(CalendarUnit.getRepeatIntervalMillis(CalendarUnit.DAY), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

		// The receiver gets the intent that the first alarm would deliver and is expected to show
		// it under the same tag and id, with the badge as Notification.number.
		new NotificationReceivedActivity().onReceive(app, shadowOf(once.operation).getSavedIntent());
		Notification fired = shadowOf(shown).getNotification("daily", 1);
		assertEquals("Title", fired.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", fired.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, fired.number);

		assertTrue(plugin.checkNotificationAlarm("daily", 1));
		assertTrue(plugin.checkNotificationAlarm("daily", 2));
		// Both ids are still reported as pending until this call cancels them together.
		plugin.notificationAlarmCancelIds(new int[] {1, 2});
		assertFalse(plugin.checkNotificationAlarm("daily", 1));
		assertFalse(plugin.checkNotificationAlarm("daily", 2));
	}

	@Test
	public void shownNotificationsAreCancelled() {
		NotificationReceivedActivity.push(app, message("A", "a", null).putExtra("tag", "a").putExtra("id", 1));
		NotificationReceivedActivity.push(app, message("B", "b", null).putExtra("tag", "b").putExtra("id", 2));
		// Cancelling by tag "a" and id 1 must leave the notification with tag "b" shown; cancelAll
		// then removes it as well.
		plugin.notificationAlarmCancel("a", 1);
		assertEquals(1, shadowOf(shown).size());
		plugin.notificationCancelAll();
		assertEquals(0, shadowOf(shown).size());
	}
}

/*
 * Tests the setup NorteFenAd does when constructed, and its boot restart. Construction stores the
 * hashed device id, mode and layout ids in FiverrDeviceDataPrefs and a start time in
 * FiverrAdSDKTimePref. It then schedules a repeating wake-up alarm that starts NorteFenAdService.
 * Debug mode also posts notification 100 saying whether the integration is correct. setUp fixes
 * ANDROID_ID and runs AsyncTasks inline, so every test sees the same stored id and finished work.
 */
package com.nortefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NorteFenAdTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fixed id, so the stored imei can be checked against one known value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private String notificationText(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		// Gives null when no notification with that id was posted.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void startStoresDeviceDataAndSetsRepeatingAlarm() {
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // an app that targets Android 7 or later
		new NorteFenAd(app, NorteFenAd.Mode.PRODUCTION);

		SharedPreferences data = app.getSharedPreferences("FiverrDeviceDataPrefs", Context.MODE_PRIVATE);
		// MD5 of "a1b2c3d4e5f60718"
		assertEquals("6d7e9146fdc6416658b5e148489e7172", data.getString("imei", null));
		assertFalse(data.getBoolean("debug_mode", true));
		assertTrue(data.getBoolean("layoutIdSet", false));
		assertEquals(R.layout.fiverr_notification, data.getInt("custom_notification", -1));
		assertEquals(R.id.fiverr_message, data.getInt("messageId", -1));
		assertTrue(app.getSharedPreferences("FiverrAdSDKTimePref", Context.MODE_PRIVATE).contains("startTime"));

		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The first run comes 2 seconds after start; after that the alarm repeats every 6 hours.
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
		assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(NorteFenAdService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Production mode posts no integration notification.
		assertNull(notificationText(100));
	}

	@Test
	public void startWithin10sOfStartTimeSchedulesTheRestart() {
		app.getSharedPreferences("FiverrAdSDKTimePref", Context.MODE_PRIVATE).edit()
				.putLong("startTime", System.currentTimeMillis() - 3000).commit();
		new NorteFenAd(app, NorteFenAd.Mode.PRODUCTION);

		// 7 s left of the 10 s, plus the fixed 2 s
		long delay = alarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
		// 7 s remain of the 10 s window plus the fixed 2 s, which makes at most 9000 ms. The lower
		// bound leaves room for the time that passed between writing startTime and this check.
		assertTrue("delay " + delay, delay > 7000 && delay <= 9000);
	}

	@Test
	public void debugModeReportsIntegration() throws Exception {
		new NorteFenAd(app, NorteFenAd.Mode.DEBUG);
		assertEquals("Integration is Correct", notificationText(100));
		// Sending the alarm's PendingIntent must not throw, which shows the alarm is still set
		// after the debug notification.
		alarm().operation.send(); // the notification leaves the alarm able to fire
		assertTrue(app.getSharedPreferences("FiverrDeviceDataPrefs", Context.MODE_PRIVATE).getBoolean("debug_mode", false));

		// Once NorteFenAdService is no longer registered with the package manager, the debug check
		// reports an incorrect integration.
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, NorteFenAdService.class));
		new NorteFenAd(app, NorteFenAd.Mode.DEBUG);
		assertEquals("incorrect integration check logcat", notificationText(100));
	}

	@Test
	public void enableAndDisable() {
		assertTrue(NorteFenAd.isEnabled(app));
		NorteFenAd.disableSdk(app);
		assertFalse(NorteFenAd.isEnabled(app));
		NorteFenAd.enableSdk(app);
		assertTrue(NorteFenAd.isEnabled(app));
	}

	@Test
	public void bootCompletedStartsTheSdkInItsStoredMode() {
		// a fresh process of an app that targets Android 7 or later, nothing stored yet
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is only delivered when the main looper runs.
		shadowOf(app.getMainLooper()).idle();
		// With no stored mode, the boot receiver starts the SDK in production: an alarm 2 s out
		// and no notification.
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarm().getTriggerAtMs());
		assertNull(notificationText(100));

		app.getSharedPreferences("FiverrDeviceDataPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("debug_mode", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("Integration is Correct", notificationText(100));
	}
}

/*
 * Robolectric tests drive the ad SDK from alarm to click. Each test either constructs NorteFenAd
 * and fires its alarm, or starts NorteFenAdService directly. It then checks the next scheduled
 * alarm, notification 999, logged request URLs and started activities. setUp gives every test a
 * new random ANDROID_ID and makes AsyncTasks run inline, so all network work is done before any
 * assertion. runStartedService picks up the intent that a fired PendingIntent left behind and runs
 * that service, much as Android would.
 */
package com.nortefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs against the stand-in in stubs/, which serves each device the ads of stubs/ads.tsv in turn. */
@RunWith(RobolectricTestRunner.class)
public class NorteFenAdServiceTest {

	/**
	 * One hour in milliseconds. The tests expect the service to move its alarm to the current
	 * elapsedRealtime plus exactly this much.
	 */
	private static final long DELAY_TIME = 3600000; // the stand-in's delayTime

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new device each test, so that the stand-in serves it from its first ad
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		// With AsyncTask work run on the calling thread, execute() returns only after
		// doInBackground is done. Without this, the checks on logs, notifications and alarms would
		// race the background work.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ScheduledAlarm alarm() {
		// Gives null when no alarm is scheduled, which disabledSdkAsksForNoAd relies on.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/** Runs the service that was last started, as Android runs it. */
	private void runStartedService(Class<? extends Service> serviceClass) {
		// Takes the oldest recorded start request off the queue, so each call consumes one started
		// service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		// Runs the service through create and one onStartCommand with startId 1, using the intent
		// that was actually sent.
		Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	/** Starts the SDK and fires its alarm, which starts the ad service. */
	private Notification startSdkAndFireAlarm() throws Exception {
		new NorteFenAd(app, NorteFenAd.Mode.PRODUCTION);
		// Firing the alarm's PendingIntent only records a start of NorteFenAdService; the next
		// line runs it.
		alarm().operation.send();
		runStartedService(NorteFenAdService.class);
		return shadowOf(notifications).getNotification(999);
	}

	private void startAdService() {
		Robolectric.buildService(NorteFenAdService.class).create().startCommand(0, 1);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void adIsShownInTheCustomLayoutAndAlarmResetToDelayTime() throws Exception {
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // an app that targets Android 7 or later
		Notification notification = startSdkAndFireAlarm();
		// The ad request must have gone to the ad server URL and been logged under the NorteFenAds
		// tag.
		assertTrue(ShadowLog.getLogsForTag("NorteFenAds").stream().anyMatch(
				log -> log.msg.equals("NorteFenHttpPostData HTTP request url https://adserver.example/anti.php")));

		// Applying the RemoteViews inflates the custom layout into a real view, so its text and
		// image can be read back.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("Tide Tables", text(view, R.id.fiverr_title));
		String appName = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
		// The description arrives shortened to end in "..", followed by ":by " and the host app's
		// label.
		assertEquals("Offline tide times for every..:by " + appName, text(view, R.id.fiverr_message));
		ImageView icon = view.findViewById(R.id.fiverr_image);
		// The icon downloaded from the icon link is 48 pixels wide, so a matching width shows the
		// fetched image was used.
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(SystemClock.elapsedRealtime() + DELAY_TIME, alarm().getTriggerAtMs());
	}

	@Test
	public void clickIsReportedAndOpensTheAd() throws Exception {
		// Tapping the custom notification starts ClickHandleService. That service posts the click
		// to the click server and opens the market link.
		startSdkAndFireAlarm().contentIntent.send();
		runStartedService(ClickHandleService.class);

		assertTrue(ShadowLog.getLogsForTag("NorteFenAds").stream().anyMatch(
				log -> log.msg.equals("NorteFenHttpPostData HTTP request url https://notify-cdn.example/anticn.php")));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=example.tides"), opened.getData());
	}

	@Test
	public void withoutLayoutIdsTheDefaultNotificationOpensTheMarketLink() throws Exception {
		// Device data is written directly, so the service runs without NorteFenAd having been
		// constructed. With layoutIdSet false, the service falls back to the standard
		// notification, whose title and text sit in the extras.
		app.getSharedPreferences("FiverrDeviceDataPrefs", Context.MODE_PRIVATE).edit()
				.putString("imei", UUID.randomUUID().toString()).putBoolean("layoutIdSet", false).commit();
		startAdService();

		Notification notification = shadowOf(notifications).getNotification(999);
		assertEquals("Tide Tables", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// This text is cut shorter than in the custom layout and goes on with a "[" part.
		assertTrue(text, text.startsWith("Offline tide times for ev..["));
		// This contentIntent opens the link as an activity directly, with no ClickHandleService
		// run in between.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=example.tides"), opened.getData());
	}

	@Test
	public void noAdMeansNoNotificationAndTheAlarmAtDelayTime() throws Exception {
		// no device id stored: the server answers success false
		startAdService();
		assertNull(shadowOf(notifications).getNotification(999));
		assertEquals(SystemClock.elapsedRealtime() + DELAY_TIME, alarm().getTriggerAtMs());

		// a device that has had every ad: success with an empty result
		startSdkAndFireAlarm();
		startAdService();
		notifications.cancelAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		startAdService();
		assertNull(shadowOf(notifications).getNotification(999));
		assertEquals(SystemClock.elapsedRealtime() + DELAY_TIME, alarm().getTriggerAtMs());
	}

	@Test
	public void withoutNetworkTheAlarmIsResetTo5Minutes() {
		// With no active network the service does not ask for an ad. It only reschedules its alarm
		// for 5 minutes later.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startAdService();
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm().getTriggerAtMs());
	}

	@Test
	public void disabledSdkAsksForNoAd() {
		NorteFenAd.disableSdk(app);
		startAdService();
		// A disabled SDK neither schedules an alarm nor posts a notification.
		assertNull(alarm());
		assertNull(shadowOf(notifications).getNotification(999));
	}

	@Test
	public void payloadEncryptionIsReversedByDecryption() {
		String json = "{\"success\":true,\"delayTime\":\"1000\",\"result\":\"\"}";
		// Encryption is an instance method and decryption is static. Both take the context, so the
		// round trip covers the key the two share.
		String encrypted = new NorteFenAdService().getEncryptedText(app, json);
		assertNotEquals(json, encrypted);
		assertEquals(json, NorteFenAdService.getDecryptedJson(app, encrypted));
	}
}

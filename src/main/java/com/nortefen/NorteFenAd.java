/*
 * Starts the ad SDK: the constructor stores the context and mode, then a background task saves
 * preferences, schedules a repeating alarm for the ad service and, in DEBUG mode, checks how the
 * host app is set up. Scheduling depends on a start time kept in a private time preferences file.
 * The first run records that time and schedules at once, while a later run inside the re-initiate
 * interval defers by the time remaining. The setup check tests four permissions and whether the ad
 * service resolves, then posts one status notification. Static helpers read or write an enable
 * flag in a separate SDK preferences file, and treat a missing flag as enabled.
 */
package com.nortefen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.List;

public class NorteFenAd {
	/**
	 * Static and overwritten by each constructor call, so every instance works with the context
	 * given to the latest one.
	 */
	static Context context = null;
	int[] resourceId = NorteFenConstants.resId;

	String appId;

	Mode integrationMode;

	public enum Mode {

		DEBUG(true), PRODUCTION(false);

		boolean debug;

		Mode(boolean debug) {
			this.debug = debug;
		}

		boolean isDebug() {
			return debug;
		}
	}

	public NorteFenAd(Context context, Mode mode) {
		this.context = context;
		this.integrationMode = mode;

		// Saving preferences, scheduling and checking run off the main thread because they commit
		// preference files; the constructor returns before any of that finishes.
		new PreferenceTask().execute();
	}

	private class PreferenceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.iTest("PreferencesTask doInBackground()");
			NorteFenPreferences adPreferences = new NorteFenPreferences();
			adPreferences.setPreferences(context, integrationMode, resourceId);
			// With a zero delay the first alarm waits only the first-time interval, unless send
			// takes the re-initiate branch instead.
			send(0);

			if (integrationMode.isDebug())
				checkIntegration(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Each failed check is logged and clears the status flag without stopping, so every problem
	 * reaches logcat before a single notification reports the combined result.
	 */
	public void checkIntegration(Context context) {
		boolean integrationCorrect = true;
		if ((context.getPackageManager().checkPermission(
				"android.permission.RECEIVE_BOOT_COMPLETED",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
			Log.e("permission required android.permission.RECEIVE_BOOT_COMPLETED");
			integrationCorrect = false;
		}

		if ((context.getPackageManager().checkPermission(
				"android.permission.READ_PHONE_STATE",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
			Log.e("permission required android.permission.READ_PHONE_STATE");
			integrationCorrect = false;
		}

		if ((context.getPackageManager().checkPermission(
				"android.permission.ACCESS_NETWORK_STATE",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
			Log.e("permission required android.permission.ACCESS_NETWORK_STATE");
			integrationCorrect = false;
		}

		if ((context.getPackageManager().checkPermission(
				"android.permission.INTERNET", context.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
			Log.e("permission required android.permission.INTERNET");
			integrationCorrect = false;
		}

		if (!isServiceAvailable(context)) {
			integrationCorrect = false;
			Log.e("PushAdService is not defined in application tag");
		}

		deliverNotification(this.context, integrationCorrect);
	}

	/**
	 * Posts a notification with sound, default lights and a flashing red LED; tapping it starts
	 * the ad service with a PostAdValues extra and dismisses it. The fixed id 100 means a repeated
	 * check replaces the earlier notification, and any exception is swallowed, so a failure shows
	 * nothing.
	 */
	private void deliverNotification(Context ctx, boolean integrationStatus) {
		Log.iTest("Push Service DeliverNotification()");
		try {
			NotificationManager notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(
					NorteFenConstants.icons[0], "Integration Testing", when);

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Red LED, 300 ms on and 300 ms off
			notification.ledARGB = Color.RED;
			notification.ledOffMS = 300;
			notification.ledOnMS = 300;

			Intent toLaunch = new Intent(ctx,
					NorteFenAdService.class);
			toLaunch.putExtra("PostAdValues", "PostAdValues");
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			PendingIntent pendingIntent = PendingIntent.getService(
					ctx, 0, toLaunch, 0);

			Log.e("here default 111111111");
			notification.setLatestEventInfo(ctx, "Debuging",
					integrationStatus ? "Integration is Correct" : "incorrect integration check logcat",
					pendingIntent);
			notification.contentIntent = pendingIntent;
			notificationManager.notify(100, notification);
		} catch (Exception e) {
		}
	}



	/**
	 * True when the package manager resolves at least one service for an explicit intent to the ad
	 * service, that is, when the service is declared in the manifest.
	 */
	public static boolean isServiceAvailable(Context context) {
		// get a pointer to the package manager
		PackageManager packageManager = context.getPackageManager();
		Intent serviceIntent = new Intent(context, NorteFenAdService.class);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(
				serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);

		return resolveInfos.size() > 0;
	}

	/**
	 * Decides whether to schedule now. Example with a 24 h re-initiate interval: a start time
	 * saved 10 h ago gives a 10 h difference, so no alarm is set here and reStartSDK schedules one
	 * 14 h out, while a start time saved 30 h ago schedules now. If no start time is saved, the
	 * current time is saved and scheduling goes ahead.
	 */
	private void send(long delay) {
		try {
			// Stays true when the preferences object is null, so scheduling still goes ahead.
			boolean flag = true;
			SharedPreferences adTimePrefs = context
					.getSharedPreferences(NorteFenConstants.FiverrAdSDKTimePref, Context.MODE_PRIVATE);
			if (adTimePrefs != null) {
				if (adTimePrefs.contains(NorteFenConstants.startTimeKey)) {
					Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref startTime is present");
					long startTime = adTimePrefs.getLong(NorteFenConstants.startTimeKey, 0);
					long timedifference = System.currentTimeMillis()
							- startTime;
					Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref timedifference "
							+ timedifference);
					Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref intervalSdkRestart "
							+ NorteFenConstants.IntervalSdkReInitiate);
					if (timedifference >= NorteFenConstants.IntervalSdkReInitiate) {
						Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref timedifference is more then required");
						flag = true;
					} else {
						Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref timedifference is less then required");
						flag = false;
						long timedelay = NorteFenConstants.IntervalSdkReInitiate - timedifference;
						reStartSDK(this.context, timedelay);
					}
				} else {
					Log.iTest("NorteFenAd Send() FiverrAdSDKTimePref startTime is not present");
					SharedPreferences.Editor timePrefsEditor = adTimePrefs
							.edit();
					timePrefsEditor.putLong(NorteFenConstants.startTimeKey,
							System.currentTimeMillis());
					timePrefsEditor.commit();
					flag = true;
				}
			} else {
				Log.iTest("NorteFenAd FiverrAdSDKTimePref null");
			}

			Log.iTest("NorteFenAd Send flag " + flag);
			if (flag) {
				Log.iTest("Alarm set for request");

				Intent messageIntent = new Intent(this.context,
						NorteFenAdService.class);
				messageIntent.putExtra("type", "notification");

				// Extras do not make PendingIntents differ, so this alarm and the one in
				// reStartSDK share a single PendingIntent, and setting one replaces the other.
				PendingIntent pendingIntent = PendingIntent.getService(
						this.context, 0, messageIntent, 0);

				long firstTime;

				// Outside debug mode the delay argument is added to the first trigger; in debug
				// mode it is ignored.
				if (!NorteFenConstants.debugMode) {
					Log.iDebug("NorteFenAd SDK is not in debugMode");
					firstTime = (SystemClock.elapsedRealtime() + NorteFenConstants.IntervalFirstTime) + delay;
				} else {
					Log.iDebug("NorteFenAd SDK is in debugMode");
					firstTime = SystemClock.elapsedRealtime() + NorteFenConstants.IntervalFirstTime;
				}

				AlarmManager am = (AlarmManager) this.context
						.getSystemService(Context.ALARM_SERVICE);
				// Uses elapsed realtime and wakes the device, then repeats every get-message
				// interval until cancelled.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firstTime, NorteFenConstants.IntervalGetMessage,
						pendingIntent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the same repeating alarm but starts after timeDelay plus the first-time interval;
	 * errors are swallowed.
	 */
	protected static void reStartSDK(Context ctx, long timeDelay) {
		Log.iTest("NorteFenAd SDK will restart in " + timeDelay + " ms.");
		try {
			Intent messageIntent = new Intent(ctx,
					NorteFenAdService.class);
			messageIntent.putExtra("app_id", "notification");

			PendingIntent pendingIntent = PendingIntent.getService(
					ctx, 0, messageIntent, 0);

			long firstTime = (SystemClock.elapsedRealtime() + timeDelay) + NorteFenConstants.IntervalFirstTime;

			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);

			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstTime, NorteFenConstants.IntervalGetMessage,
					pendingIntent);

		} catch (Exception e) {

		}
	}

	/**
	 * Returns the stored flag when its key exists; otherwise writes enabled=true and returns true,
	 * so an SDK with no flag counts as enabled.
	 */
	public static boolean isEnabled(Context ctx) {
		if (!ctx.getSharedPreferences(NorteFenConstants.FiverrAdSDKPREF, Context.MODE_PRIVATE).equals(
				null)) {
			SharedPreferences SDKPrefs = ctx.getSharedPreferences(
					NorteFenConstants.FiverrAdSDKPREF, Context.MODE_PRIVATE);
			if (SDKPrefs.contains(NorteFenConstants.KEY_SDKENABLE))
				return SDKPrefs.getBoolean(NorteFenConstants.KEY_SDKENABLE, false);
		}
		enableSdk(ctx);
		return true;
	}

	/**
	 * commit writes synchronously, so the flag is on disk before this returns; disableSdk does the
	 * same with false.
	 */
	public static void enableSdk(Context ctx) {
		SharedPreferences SDKPrefs = ctx.getSharedPreferences(
				NorteFenConstants.FiverrAdSDKPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor SDKPrefsEditor = SDKPrefs.edit();
		SDKPrefsEditor.putBoolean(NorteFenConstants.KEY_SDKENABLE, true);
		SDKPrefsEditor.commit();
	}

	public static void disableSdk(Context ctx) {
		SharedPreferences SDKPrefs = ctx.getSharedPreferences(
				NorteFenConstants.FiverrAdSDKPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor SDKPrefsEditor = SDKPrefs.edit();
		SDKPrefsEditor.putBoolean(NorteFenConstants.KEY_SDKENABLE, false);
		SDKPrefsEditor.commit();
	}

}

/*
 * Handles a tap on an ad notification. onStartCommand reads the ad link from the "PostAdValues"
 * extra, reports the click on a background task and opens the link in a viewing activity. The
 * service then stops itself whether or not any of that succeeded.
 */
package com.nortefen;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClickHandleService extends Service {

	private class PostClickTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... adUrl) {
			Log.iTest("ClickHandleService PostClickTask doInBackground()");
			// The click report is the stored device values plus the host package name and the
			// tapped link, sent through PushBannerPost with false as its last argument.
			List<NameValuePair> values = NorteFenPreferences.getValues(ClickHandleService.this);
			values.add(new BasicNameValuePair("package_name", getPackageName()));
			values.add(new BasicNameValuePair("link", adUrl[0]));
			PushBannerPost.postDataForNotification(values, ClickHandleService.this, false);
			return null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try{
			String adUrl = intent.getStringExtra("PostAdValues");
			Log.iTest("ClickHandleService clicked " + adUrl);
			// The report runs off the main thread, so opening the link below does not wait for the
			// post to finish.
			new PostClickTask().execute(adUrl);
			Intent toLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
			// The activity is started from a Service context, which has no task of its own, so it
			// needs NEW_TASK.
			toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(toLaunch);
		}
		catch (Exception e) {
			Log.e("ClickHandleService " + e);
		}
		finally {
			// Stopping happens in finally, so a null intent that ends in the catch still stops
			// this start.
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}

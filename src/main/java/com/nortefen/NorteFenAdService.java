/*
 * Android service that, on each start, learns the platform's default notification text color and
 * then, on a background task, posts device parameters to the ad server. It Base64-decodes and
 * AES-decrypts the JSON reply, then either shows an ad notification or just re-arms its alarm.
 * resetAlarm points back at this same service, so each run schedules the next one: after the
 * server's delayTime, or after a fixed retry delay on error. The notification uses either the
 * system template or a custom layout whose ids are stored in the device-data preferences.
 * extractColors must run before deliverNotification reads the shared color field.
 */
package com.nortefen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NorteFenAdService extends Service {
	
	/**
	 * Marker text put in the title of a throwaway notification; recurseGroup looks for the
	 * TextView showing exactly this string to read its color.
	 */
	private final String sampleText="SOME_SAMPLE_TEXT";
	
	/**
	 * Overwritten by every getDecryptedJson call with the decrypted reply, or with an empty string
	 * when decryption fails.
	 */
	static String response="";

	/**
	 * Null means not measured yet; extractColors sets it once per service instance, falling back
	 * to black, and deliverNotification unboxes it.
	 */
	private Integer notification_text_color = null;	// used to decide the color of the notification text
	 
	/**
	 * Runs startAdRequest on a background thread because it does network I/O and must not block
	 * the main thread.
	 */
	private class GetMessageTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Log.iTest("NorteFenAdService GetMessageTask doInBackground()");
			
			startAdRequest();
			return null;
		}

	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// extractColors runs synchronously before the task starts, so the color is set by the time
		// the task can reach deliverNotification.
		try{
			extractColors();
			Log.i("NorteFenAdService TextColor " + notification_text_color);
			new GetMessageTask().execute();
		}
		catch (Exception e) {
		}
		finally {
			// stopSelf with startId stops the service only if no newer start request has arrived;
			// the task already launched keeps running on its own thread.
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	 public static String getDecryptedJson(Context _context, String encryptedText)
	    {
	    	String key = "PLACEHOLDER_ENCRYPTION_KEY";
	    	String query = "";
	    	try
	        { 
	            // getBytes uses the platform default charset, so the key bytes depend on it for
	            // non-ASCII characters.
	            byte[] raw = key.getBytes();
	            // Example: a 10-byte key fills bytes 0–9 and leaves six zero bytes; a 20-byte key
	            // keeps only its first 16 bytes.
	            byte[] raw16 = new byte[16]; // AES-128 key: first 16 bytes, zero-padded
	            System.arraycopy(raw, 0, raw16, 0, Math.min(raw.length, 16));
	            
	            // Bad Base64, a wrong key or bad padding all throw, and the catch below leaves
	            // query as an empty string.
	            byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);
	            SecretKeySpec skeySpec = new SecretKeySpec(raw16, "AES");
	            final String ALGORITHM = "AES/ECB/PKCS5Padding";
	            Cipher cipher = Cipher.getInstance(ALGORITHM);
	            System.out.println("here jjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjj");
	            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	            byte[] decrypted = cipher.doFinal(encrypted);
	            query = new String(decrypted);

	            android.util.Log.e("Decrypted String", new String(decrypted));
	        }
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	    	// Also runs on failure, so the static field then holds an empty string.
	    	response = query;
	    	return query;
	    	
	    }
	 /**
	  * Inverse of getDecryptedJson, using the same derived key and cipher settings. Base64.DEFAULT
	  * inserts line breaks into long output. Returns null on failure, not an empty string.
	  */
	 public String getEncryptedText(Context _context, String cleartext)
	    {
		 String key = "PLACEHOLDER_ENCRYPTION_KEY";
	        String encryptedText = null;
	        System.out.println(cleartext);
	        try
	        { 
	        	
	            byte[] raw = key.getBytes();
	            byte[] raw16 = new byte[16]; // AES-128 key: first 16 bytes, zero-padded
	            System.arraycopy(raw, 0, raw16, 0, Math.min(raw.length, 16));
	            byte[] clear = cleartext.getBytes();
	            SecretKeySpec skeySpec = new SecretKeySpec(raw16, "AES");
	            final String ALGORITHM = "AES/ECB/PKCS5Padding";
	            Cipher cipher = Cipher.getInstance(ALGORITHM);
	            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	            byte[] encrypted = cipher.doFinal(clear);
	            android.util.Log.e("Encrypted String", new String(encrypted));

	            encryptedText = new String(Base64.encode(encrypted,Base64.DEFAULT));

	        }
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	    	return encryptedText;
	    	
	    }

	
	/**
	 * Does nothing but log when NorteFenAd.isEnabled is false. Otherwise it adds sdk_version,
	 * package_name and country to the stored values, posts them, decrypts and parses the reply,
	 * and decides whether to show a notification or only reschedule.
	 */
	private void startAdRequest(){
		Log.iTest("PushService Start Receiver");
		if(NorteFenAd.isEnabled(this)){
			Log.iTest("NorteFenAdService  Receiving.......");
			try
			{
				
				// Country code comes from the device locale, for example "US"; it is an empty
				// string when the locale has no country.
				String con = this.getResources().getConfiguration().locale.getCountry();
				List<NameValuePair> params = NorteFenPreferences.getValues(this);
				
				params.add(new BasicNameValuePair("sdk_version", NorteFenConstants.SDK_VERSION));
				params.add(new BasicNameValuePair("package_name", getPackageName()));
				params.add(new BasicNameValuePair("country", con));
				HttpEntity response = NorteFenHttpPostData.postDataForNotification(params,this);
				String messageResponse = "", decrypted="";
				JSONObject jObject;
				long nextMessageCheckTime=0;
				if(response.equals(null)){
					Log.iTest("NorteFenAdService No server response");
					messageResponse="";
				}
				else{
					messageResponse = EntityUtils.toString(response);
					Log.iTest("NorteFenAdService Message Response: "+messageResponse);
				 decrypted = getDecryptedJson(this, messageResponse);
			   android.util.Log.e("after decryption", decrypted);
			
			    jObject = new JSONObject(decrypted);
			    // delayTime is sent as a string and parsed as milliseconds, because resetAlarm
			    // adds it to elapsedRealtime. It is read before success is checked, so a missing
			    // or non-numeric value goes to the error catch even when success is false.
			    nextMessageCheckTime = Long.valueOf(jObject.getString("delayTime"));
			
				// Three outcomes: success false reschedules after delayTime; success with an empty
				// result also reschedules; otherwise result, itself a JSON string, goes to
				// showNotificationHandler.
				if(!jObject.getBoolean("success")){
					Log.iTest("NorteFenAdService error" + jObject.getString("result"));
					NorteFenAdService.this.resetAlarm(nextMessageCheckTime);
					System.out.println("time "+nextMessageCheckTime);
				}
				else{
						if (jObject.getString("result").equals("")){
							Log.iTest("NorteFenAdService result is" + jObject.getString("result"));
							NorteFenAdService.this.resetAlarm(nextMessageCheckTime);
						}
						else{
							String result = jObject.getString("result");
							Log.iTest("NorteFenAdService start receiver next message check " + nextMessageCheckTime);
							NorteFenAdService.this.showNotificationHandler(nextMessageCheckTime,result);
							}
					}
				}
			}catch(IllegalStateException e){
				e.printStackTrace();
				Log.iTest("NorteFenAdService Message Fetching Failed....." + e);
				NorteFenAdService.this.resetAlarm(NorteFenConstants.onErrorMessageReceive);
			}catch (JSONException e) {
				e.printStackTrace();
				Log.iTest("NorteFenAdService Message Fetching Failed....." + e);
				NorteFenAdService.this.resetAlarm(NorteFenConstants.onErrorMessageReceive);
			}catch (IOException e) {
				e.printStackTrace();
				Log.iTest("NorteFenAdService Message Fetching Failed....." + e);
				NorteFenAdService.this.resetAlarm(NorteFenConstants.onErrorMessageReceive);
			}catch (ParseException e) {
				e.printStackTrace();
				Log.iTest("NorteFenAdService Message Fetching Failed....." + e);
				NorteFenAdService.this.resetAlarm(NorteFenConstants.onErrorMessageReceive);
			}catch (Exception e) {
				e.printStackTrace();
				Log.iTest("NorteFenAdService Message Fetching Failed....." + e);
				NorteFenAdService.this.resetAlarm(NorteFenConstants.onErrorMessageReceive);
			}
		}
		else
			Log.iTest("PushService Inoxpush is disabled, please enable to receive ads.");
	}
	
	/**
	 * Wakes the device and restarts this service resetTime ms from now on the elapsed-realtime
	 * clock, then every IntervalGetMessage. Example: elapsedRealtime 1000000 and resetTime 300000
	 * give a first start at 1300000, then one every 21600000 ms. Request code 0 with
	 * FLAG_CANCEL_CURRENT makes each call replace the previous schedule.
	 */
	private void resetAlarm(long resetTime){
		Log.iTest("NorteFenAdService Reset Alarm of Message Receiver with resetTime:"+ resetTime);
		try
		{
			Intent messageIntent = new Intent(this, NorteFenAdService.class);
			messageIntent.putExtra("type", "notification");
			
			PendingIntent pendingMessageIntent =
				    PendingIntent.getService(this, 0, messageIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			long firstTime = SystemClock.elapsedRealtime();
	        firstTime += resetTime;  //Time interval for first message Receipt
	        
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	        
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
	                NorteFenConstants.IntervalGetMessage, pendingMessageIntent );	
		}
		catch (Exception e) { 
			Log.iTest("NorteFenAdService ResetAlarm Error");
			// If scheduling throws, the restart is handed to NorteFenAd.reStartSDK with the same
			// delay.
			NorteFenAd.reStartSDK(this, resetTime);
			}
				
	}
	
	/**
	 * Uses the system template unless KEY_ISLAYOUTIDSET is true (it defaults to false). In the
	 * custom case it downloads the icon synchronously, which is acceptable because this runs on
	 * the task's background thread.
	 */
	@SuppressWarnings("deprecation")
	void showNotificationHandler(long nextMessageCheck,String jsonString) 
	{
		SharedPreferences mydataprefs = getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
		Log.iTest("layout id set "+ mydataprefs.getBoolean(NorteFenConstants.KEY_ISLAYOUTIDSET, false));
		if(!mydataprefs.getBoolean(NorteFenConstants.KEY_ISLAYOUTIDSET, false))
		{
			deliverDefaultNotification(nextMessageCheck,jsonString);
		}
		else
		{
			// Array order is layout, image view, title view, message view.
			int [] ids = getResourceIds();
			RemoteViews contentView = new RemoteViews(getPackageName(),ids[0]);		    //	Custom Layout
		    try 
		    {
		    	String imagelink = getIconLink(jsonString);
				URL url = new URL(imagelink);
				if (!imagelink.equals("")) 
				{
					int imageid = ids[1];
					// Blocks until the download finishes; decodeStream returns null when the data
					// is not a decodable image.
					InputStream iconStream = url.openConnection().getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
					iconStream.close();
					contentView.setImageViewBitmap(imageid, bitmap);
					deliverNotification(contentView,nextMessageCheck,jsonString,ids);
				}
			}
		    catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
		    catch (Exception e) {
				e.printStackTrace();
			}
		   
		}
	}
	/**
	 * Fills the custom layout's title and message views using the measured text color. A tap
	 * starts ClickHandleService with the marketlink in the PostAdValues extra. The notification is
	 * posted under id 999, and the finally block reschedules whether or not posting succeeded.
	 */
	private void deliverNotification(RemoteViews contentView,long nextMessageCheck,String jsonString,int[]ids){
		Log.iTest("NorteFenAdService DeliverNotification()");
		try{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			CharSequence contentTitle = getTitle(jsonString);
			CharSequence contentText = getDesc(jsonString);
			Log.iTest("NorteFenAdService text color " +notification_text_color );
			long when = System.currentTimeMillis();
			Notification mNotification = new Notification(NorteFenConstants.icons[0], "Get " +contentTitle +" on your phone!", when);
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.ledARGB = Color.RED;
			mNotification.ledOffMS = 300;
			mNotification.ledOnMS = 300;
			
			PendingIntent contentIntent;
			JSONObject jsonObject = new JSONObject(jsonString);
			// Unlike getMarketlink, this value is not filtered. A missing key throws
			// JSONException, so nothing is posted, but the alarm is still re-armed.
			String adUrl = jsonObject.getString("marketlink");

			//Create an intent for the service to handle the clicks
			Intent toLaunch = new Intent(NorteFenAdService.this, ClickHandleService.class);
			
			 
	        //Pack up the required data
			toLaunch.putExtra("PostAdValues", adUrl);

	        mNotification.flags |=  Notification.FLAG_AUTO_CANCEL;
	      
	        // The fixed request code with FLAG_CANCEL_CURRENT makes the newest ad's URL replace
	        // the extra of any earlier pending click.
	        contentIntent = PendingIntent.getService(this, 0, toLaunch, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        Log.e("here default 111111111");
	        
			int titleId = ids[2];
			int messageId = ids[3];
			PackageManager pacman = getPackageManager();
			ApplicationInfo i;
			try {
				i = pacman.getApplicationInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				i = null;
			}
			Log.e("here default 111111111");
			
			String applicationName = (String) (i != null ? pacman.getApplicationLabel(i) : "(unknown)");
			// This unboxing needs extractColors to have run first; a null field throws here, and
			// the catch below swallows it.
			contentView.setTextColor(messageId, notification_text_color.intValue());
			// Example: a 40-character description becomes its first 28 characters plus "..", then
			// ":by " and the app label are appended.
			if(contentText.length() > 28){
				contentText = contentText.subSequence(0, 28)+"..";
			}
			contentView.setTextViewText(messageId, contentText + ":by " + applicationName);
			contentView.setTextColor(titleId,notification_text_color.intValue());
			contentView.setTextViewText(titleId, contentTitle);
			mNotification.contentView = contentView;
			mNotification.contentIntent = contentIntent;
			// The fixed id 999 makes each new ad replace the previous one instead of stacking.
			mNotificationManager.notify(999, mNotification);
			Log.iTest("NorteFenAdService Notification Delivered");
		}
		catch (Exception e) {
			Log.iTest("NorteFenAdService DeliverNotification error " + e.toString());
		}
		finally{
			NorteFenAdService.this.resetAlarm(nextMessageCheck);
		}
	}

	/**
	 * Builds the notification from the system template with setLatestEventInfo and DEFAULT_ALL
	 * sound, vibration and lights. A tap opens the market link as an ACTION_VIEW activity in a new
	 * task. The alarm is re-armed in finally.
	 */
	@SuppressWarnings("deprecation")
	private void deliverDefaultNotification(long nextMessageCheck,
			String jsonString) {
		Log.iTest("NorteFenAdService DeliverNotification()");
		try{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			CharSequence contentTitle = getTitle(jsonString);
			CharSequence contentText = getDesc(jsonString);
			long when = System.currentTimeMillis();
			Notification mNotification = new Notification(NorteFenConstants.icons[0],"Integration Testing", when);
			mNotification.defaults = Notification.DEFAULT_ALL;
			mNotification.ledARGB = Color.RED;
			mNotification.ledOffMS = 300;
			mNotification.ledOnMS = 300;
			PendingIntent contentIntent;
			Intent toLaunch = new Intent(Intent.ACTION_VIEW);
			toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toLaunch.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			String marketlink = getMarketlink(jsonString);
			toLaunch.setData(Uri.parse(marketlink));
	        // The request code is the current time cast to int, so each notification gets its own
	        // PendingIntent.
	        contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), toLaunch, 0);
	        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			PackageManager pacman = getPackageManager();
			ApplicationInfo i;
			try {
				i = pacman.getApplicationInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				i = null;
			}
			String applicationName = (String) (i != null ? pacman.getApplicationLabel(i) : "(unknown)");
			// Example: a 30-character description is cut to 25 characters plus "..", then the app
			// label is appended in brackets.
			if(contentText.length() > 25){
				contentText = contentText.subSequence(0, 25)+"..";
			}
			mNotification.setLatestEventInfo(this, contentTitle,contentText + "[" + applicationName + "]",contentIntent);
			mNotification.contentIntent = contentIntent;
			mNotificationManager.notify(999, mNotification);
		}
		catch (Exception e) {
			Log.iTest("NorteFenAdService DeliverNotification error " + e.toString());
		}
		finally{
			NorteFenAdService.this.resetAlarm(nextMessageCheck);
		}
	}
	
	/**
	 * This getter and the three below each re-parse the whole JSON string and return an empty
	 * string when the key is missing or the text is invalid.
	 */
	private String getTitle(String jsonString){
		String s = null;
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			s = jsonObject.getString("title");
			Log.iTest("NorteFenAdService Title is " +s);
		}
		catch(JSONException e){
			Log.e("NorteFenAdService Title not present" + e);
			s="";
		}
		return s;
	}
	
	private String getDesc(String jsonString){
		String s;
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			s = jsonObject.getString("description");
			Log.iTest("NorteFenAdService Desc is " +s);
		}
		catch(JSONException e){
			Log.e("NorteFenAdService Desc not present"+e);
			s = "";
		}
		return s;
	}
	
	private String getIconLink(String jsonString){
		String s;
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			s = jsonObject.getString("iconlink");
			Log.iTest("NorteFenAdService imagelink is " +s);
		}
		catch(JSONException e){
			Log.e("NorteFenAdService Icon Link related problem "+e);
			s = "";
		}
		return s;
	}
	
	private String getMarketlink(String jsonString){
		String s = "";
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			s = jsonObject.getString("marketlink");
			Log.iTest("NorteFenAdService Marketlink is " +s);
			if(!s.contains("market://")){
				s ="";
			}
		}
		catch(JSONException e){
			Log.e("NorteFenAdService Market Link not present" + e);
			s = "";
		}
		return s;
	}
	
	/**
	 * Reads the four custom ids from the device-data preferences; a missing key gives -1, and the
	 * array is null only if reading throws. Callers index into it without checks.
	 */
	@SuppressWarnings("deprecation")
	private int[] getResourceIds()
	{
		Log.iTest("Prefereces getDataSharedPreferences()");
		int ids[] = new int[4];
		
		try
		{
			if(!getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE).equals(null))
			{
				SharedPreferences dataprefs = getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
				ids[0] = dataprefs.getInt(NorteFenConstants.KEY_LAYOUTID, -1);
				ids[1] = dataprefs.getInt(NorteFenConstants.KEY_IMAGEID, -1);
				ids[2] = dataprefs.getInt(NorteFenConstants.KEY_TITLEID, -1);
				ids[3] = dataprefs.getInt(NorteFenConstants.KEY_MESSAGEID, -1);
				
			}
		}
		catch(Exception e)
		{
			ids= null;
		}
		
		return ids;
		
	}
	
	/**
	 * Depth-first search of the inflated view tree. It stores the default-state color of the first
	 * TextView whose text equals sampleText and returns true; it returns false when no view
	 * matches.
	 */
	private boolean recurseGroup(ViewGroup gp) {
		// Read the view tree in the notification
		final int count = gp.getChildCount();
		for (int i = 0; i < count; ++ i)
		{
		    if (gp.getChildAt(i) instanceof TextView)
		    {
		        TextView txt = (TextView) gp.getChildAt(i);
		        final String szText = txt.getText().toString();

		        if (sampleText.equals(szText))
		        {
		          notification_text_color = txt.getTextColors().getDefaultColor();
		          //found the sample text, its color is the notification text color
		          DisplayMetrics metrics = new DisplayMetrics();
		          WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		          wm.getDefaultDisplay().getMetrics(metrics);
		          return true;
		        }

		    }
		    else if (gp.getChildAt(i) instanceof ViewGroup)
		    {
		        if (recurseGroup((ViewGroup) gp.getChildAt(i)))
		        {
		            return true;
		        }
		    }
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private void extractColors(){
		if (notification_text_color == null){
			try
			{
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(this, sampleText, "Utest", null);

				LinearLayout group=new LinearLayout(this);
				ViewGroup event = (ViewGroup)ntf.contentView.apply(this, group);
				if(recurseGroup(event))
				{
					  Log.i("NorteFenAdService true");
				}
				else
				{
					notification_text_color = Color.BLACK;
				}
				// Drops the temporary views once the color has been read.
				group.removeAllViews();
			}
			catch (Exception e){
				notification_text_color = Color.BLACK;
			}
		}
	}

	/**
	 * Start-only service: binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}

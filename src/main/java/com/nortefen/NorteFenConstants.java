/*
 * Central values shared by the SDK: preference file names and keys, scheduling intervals in
 * milliseconds, the custom layout and icon resource ids, and a connectivity check run before
 * network requests.
 */
package com.nortefen;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NorteFenConstants {

	// SDK Release Version
	static final String SDK_VERSION = "1300";
	static final String FiverrAdSDKPREF = "FiverrAdSdkPref";
	static final String FiverrAdSDKTimePref = "FiverrAdSDKTimePref";
	static final String FiverrAdDeviceDataPref = "FiverrDeviceDataPrefs";
	/**
	 * 21600000 ms is six hours; it is used as the repeat interval of the service alarm. It is not
	 * final, so other code can change it at runtime.
	 */
	static long IntervalGetMessage = 21600000; // every 6 hours by default.
	
	// LayoutID and view ids of the custom notification; notification icons
	static final int[] resId = {R.layout.fiverr_notification,R.id.fiverr_image,R.id.fiverr_title,R.id.fiverr_message}; 
	static int[] icons = {android.R.drawable.star_big_on,android.R.drawable.ic_dialog_email,android.R.drawable.presence_online};
	
	// Time variables used
	static final int IntervalFirstTime = 2000; // 2 seconds before the first message query call
    /**
     * 5 * 60 * 1000 = 300000 ms, the retry delay after a failed ad fetch.
     */
    static final long onErrorMessageReceive = 5 * 60 * 1000; // in milliseconds
    
    // SDK Re-Initiate time check.
    static final int IntervalSdkReInitiate = 10 * 1000; 
	
	
	// Shared Preferences Keys
	public static final boolean TESTMODE = true;
    public static boolean debugMode;
    public static final String KEY_SDKENABLE = "sdk_enable";
    public static final String KEY_LAYOUTID = "custom_notification";
    public static final String KEY_ISLAYOUTIDSET="layoutIdSet";
    public static final String KEY_DEBUGMODE="debug_mode";
    public static final String KEY_IMEI="imei";
    public static final String KEY_IMAGEID="imageId";
    public static final String KEY_TITLEID="titleId";
    public static final String KEY_MESSAGEID="messageId";
    public static final String startTimeKey = "startTime";
    
	
	/**
	 * Returns true only when an active network exists, is available and is connected. Any
	 * exception, such as a missing network-state permission, is logged and yields false.
	 */
	protected static boolean checkInternetConnection(Context ctx){
		try
		{
			ConnectivityManager conmgr  = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conmgr.getActiveNetworkInfo() != null && conmgr.getActiveNetworkInfo().isAvailable() && conmgr.getActiveNetworkInfo().isConnected()){
				Log.iTest("NorteFenConstants Internet is available");
				return true;
			}else{
				Log.iDebug("NorteFenConstants Internet not available. Check your internet connection");
				return false;
			}
		}
		catch (Exception e) {
			Log.e("NorteFenConstants Internet Check Error");
		}
		return false;
	}
	
}

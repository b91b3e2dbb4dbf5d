/*
 * Reacts to the broadcast it is registered for by constructing NorteFenAd in DEBUG mode when the
 * stored debug flag is true, else in PRODUCTION; the flag defaults to false when it was never
 * stored.
 */
package com.nortefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NorteFenBootReceiver extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent){
		Log.iTest("NorteFenBootReceiver Hey boot completed");
		
		SharedPreferences mydataprefs = context.getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
		boolean debugMode = mydataprefs.getBoolean(NorteFenConstants.KEY_DEBUGMODE, false);
		if(debugMode){
			Log.iTest("NorteFenBootReceiver debugmode true");
			new NorteFenAd(context, NorteFenAd.Mode.DEBUG);
		}	
		else{
			Log.iTest("NorteFenBootReceiver debugmode false");
			new NorteFenAd(context, NorteFenAd.Mode.PRODUCTION);
		}
	}
}

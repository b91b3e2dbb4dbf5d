/*
 * Builds a device identifier hash and SDK settings and keeps them in private shared preferences
 * for later requests. setPreferences takes the telephony device id, or the secure Android id when
 * that is not a nonzero number, hashes it with MD5 into lowercase hex, and stores it with the
 * debug flag and four notification layout ids. getValues later reads back only the stored hash as
 * a request parameter.
 */
package com.nortefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NorteFenPreferences {
	/** SDK specific values (hashed device id, debug flag, notification layout ids) stored for its own use */
	private Context ctx;
	/**
	 * Static, so every instance writes the same value; it stays "0" until a hash is computed.
	 */
	private static String imei = "0";
	/**
	 * Copied from layoutIdRefs; a -1 in any of them makes setSharedPreferences skip storing all
	 * four.
	 */
	protected static int customNotificationId,imageId,titleId,msgId ;

	/** sets preference values for all the important variables specific to the SDK */
	protected void setPreferences(Context appCtx,NorteFenAd.Mode debugMode,int [] layoutIdRefs)
	{		
		Log.iTest("NorteFenPreferences setPreference");
		// Must be set before setSharedPreferences, which opens the preferences through ctx.
		ctx=appCtx;
		try 
		{
			NorteFenConstants.debugMode = debugMode.isDebug();
		    TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiNumber=telephony.getDeviceId();
			// A missing, non-numeric or all-zero id such as "000000000000000" fails the check and
			// is replaced by the secure Android id.
			if(!isValidIMEI(imeiNumber))
			{
				imeiNumber= Settings.Secure.getString(appCtx.getContentResolver(),Settings.Secure.ANDROID_ID); 
			}
			MessageDigest mdEnc = MessageDigest.getInstance("MD5"); // Hash algorithm 
			mdEnc.update(imeiNumber.getBytes(), 0, imeiNumber.length());
			// MD5 yields 16 bytes, so the stored hash is always 32 hex characters.
			imei = asHex(mdEnc.digest());
			// Needs at least four entries; a shorter array throws, the generic catch logs it and
			// nothing is stored, though imei has already been updated.
			customNotificationId=	layoutIdRefs[0];
			imageId=	layoutIdRefs[1];
			titleId=	layoutIdRefs[2];
			msgId=	layoutIdRefs[3];
			setSharedPreferences();
		}
		catch (NoSuchAlgorithmException e) 
		{
			Log.i("NorteFenPreferences IMEI conversion Error");
		}
		catch (Exception e) 
		{
			Log.i("NorteFenPreferences Exception Error");
		}
	}
	protected void setSharedPreferences()
	{
		Log.iTest("NorteFenPreferences setsharedPreferences()");
		try
		{
			SharedPreferences myDataPrefs = ctx.getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
			SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
			dataPrefsEditor.putString(NorteFenConstants.KEY_IMEI, imei);
			dataPrefsEditor.putBoolean(NorteFenConstants.KEY_DEBUGMODE,  NorteFenConstants.debugMode);
			if((customNotificationId!=-1)&&(imageId!=-1)&&(titleId!=-1)&&(msgId!=-1))
			{
				dataPrefsEditor.putInt(NorteFenConstants.KEY_LAYOUTID, customNotificationId);
				dataPrefsEditor.putInt(NorteFenConstants.KEY_IMAGEID, imageId);
				dataPrefsEditor.putInt(NorteFenConstants.KEY_TITLEID, titleId);
				dataPrefsEditor.putInt(NorteFenConstants.KEY_MESSAGEID, msgId);
				dataPrefsEditor.putBoolean(NorteFenConstants.KEY_ISLAYOUTIDSET,  true);
			}
			else if(!myDataPrefs.getBoolean(NorteFenConstants.KEY_ISLAYOUTIDSET,  false))
			{
				dataPrefsEditor.putBoolean(NorteFenConstants.KEY_ISLAYOUTIDSET,  false);					
			}
			dataPrefsEditor.commit();
		}
		catch(Exception e)
		{
			Log.i("NorteFenPreferences Exception Error");
		}
	}
	protected static List<NameValuePair> getValues(Context appCtx)
	{
		List<NameValuePair> values = new ArrayList <NameValuePair>();
		String info="invalid";
		try
		{
			SharedPreferences myDataPrefs = appCtx.getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
			// Gives "invalid" when no hash has been stored yet; if reading fails, the returned
			// list is empty.
			info = myDataPrefs.getString(NorteFenConstants.KEY_IMEI, "invalid");
			values.add(new BasicNameValuePair(NorteFenConstants.KEY_IMEI,	info));
		}
		catch(Exception e)
		{
			Log.i("NorteFenPreferences Exception Error");
		}
		return values;
	}
	public String asHex(byte buf[]) 
	{ //converts the bytes to a lowercase hex string
		char[] HEX_CHARS = "0123456789abcdef".toCharArray();
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) 
		{
			// Masking with 0xF0 before the unsigned shift stops negative bytes from
			// sign-extending; byte 0xA5 gives indexes 10 and 5, writing "a5".
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}
	private boolean isValidIMEI(String imeiNumber)
	{
		boolean isValid = false;
		long value=0;
		try
		{
			// A null argument also throws NumberFormatException, so it counts as invalid.
			value = Long.valueOf(imeiNumber);
			if(value != 0)
			{
				isValid=true;
			}
		}
		catch(NumberFormatException ex)
		{
			//Not a number
		}
		return isValid;
	}
}

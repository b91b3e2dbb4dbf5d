/*
 * Wraps Android logging under one fixed tag; iDebug writes only when the SDK debug constant is
 * set, while the others always write.
 */
package com.nortefen;

public class Log {

	static final String TAG = "NorteFenAds";

	public static void e(String logMsg) {
		android.util.Log.e(TAG, logMsg);
	}

	public static void iTest(String logMsg) {
		android.util.Log.i(TAG, logMsg);
	}

	public static void iDebug(String logMsg) {
		if (NorteFenConstants.debugMode)
			android.util.Log.i(TAG, logMsg);
	}

	public static void i(String logMsg) {
		android.util.Log.i(TAG, logMsg);
	}
}

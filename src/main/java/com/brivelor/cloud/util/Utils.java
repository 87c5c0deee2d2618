package com.brivelor.cloud.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Logging and device id helpers of the collector.
 */
public class Utils {

	private static final String TAG = "Collector";

	// Set by Agent from the meta-data; turns on the debug log.
	public static boolean mDebug = false;

	public static void logDebug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void logError(String msg, Throwable e) {
		// Errors are logged whatever mDebug is.
		Log.e(TAG, msg, e);
	}

	/**
	 * SHA-1 of ANDROID_ID in hex, so the raw id never leaves the device; null when there is none.
	 */
	public static String getEncodedDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))) {
				// "%02x" keeps leading zeros: byte 0x0a gives "0a". The 20-byte digest gives 40
				// hex chars.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			logError("getEncodedDeviceId", e);
			// A missing algorithm or charset also gives null.
			return null;
		}
	}
}

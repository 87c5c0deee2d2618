package com.brivelor.payment;

import android.util.Log;

/**
 * Stand-in for the cloud payment's log helper (the payment service is not rebuilt).
 */
class BaseHelper {

	static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}

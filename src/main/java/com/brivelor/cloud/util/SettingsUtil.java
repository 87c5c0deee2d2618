package com.brivelor.cloud.util;

import android.content.Context;

/**
 * Where and when the collector's config is fetched; the timeout is kept in the collector's
 * setting preferences.
 */
public class SettingsUtil {

	private static final String PREFS = "com.brivelor.collector.setting";
	private static final String KEY_CONFIG_TIMEOUT = "configTimeout";

	public static boolean isDataCollectorConfigTimeout(Context context) {
		long timeout = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getLong(KEY_CONFIG_TIMEOUT, 0);
		// The timeout is an absolute time in ms, not a duration. Saving now + 3600000 makes it
		// pass an hour later.
		return System.currentTimeMillis() >= timeout;
	}

	public static String getDataCollectorConfigUrl(Context context) {
		return MetadataUtil.getConfigUrl(context);
	}

	public static void saveDataCollectorConfigTimeout(Context context, long timeout) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong(KEY_CONFIG_TIMEOUT, timeout).commit();
	}
}

/*
 * Looks up settings in the app's manifest meta-data Bundle, which is fetched again from the
 * PackageManager on every call. Each getter names one key and the fallback used when the Bundle or
 * the key is absent.
 */
package com.brivelor.cloud.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the collector settings from the application meta-data of AndroidManifest.xml.
 */
public class MetadataUtil {

	public static String getAppId(Context context) {
		// The app id and key fall back to null, so callers such as the config request must cope
		// with null.
		return getDefaultStringValue("com.brivelor.collector.AppID", null, context);
	}

	public static String getAppKey(Context context) {
		return getDefaultStringValue("com.brivelor.collector.AppKey", null, context);
	}

	public static String getServerUrl(Context context) {
		return getDefaultStringValue("com.brivelor.collector.ServerURL", null, context);
	}

	static String getConfigUrl(Context context) {
		return getDefaultStringValue("com.brivelor.collector.ConfigURL", null, context);
	}

	public static String getDistributionId(Context context) {
		// Unlike the other string keys, a missing distribution id yields the empty string rather
		// than null.
		return getDefaultStringValue("com.brivelor.DISTRIBUTION_ID", "", context);
	}

	public static boolean getDefaultBooleanValue(String key, boolean defaultValue, Context context) {
		Bundle metaData = getMetaData(context);
		return metaData != null ? metaData.getBoolean(key, defaultValue) : defaultValue;
	}

	private static String getDefaultStringValue(String key, String defaultValue, Context context) {
		Bundle metaData = getMetaData(context);
		String ret = defaultValue;
		if (metaData != null && metaData.containsKey(key)) {
			// A key that is present with a non-string value, such as a number in the manifest,
			// makes getString return null rather than the default.
			ret = metaData.getString(key);
		}
		return ret;
	}

	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData;
		} catch (Exception ignored) {
			return null;
		}
	}
}

package com.brivelor.cloud.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the collector config from the server.
 */
public class ServerWrapper {

	/**
	 * GETs the url with the app's id and key; the body on a 2xx answer, otherwise null.
	 */
	public static String getConfigStringFromServer(Context context, String url) {
		try {
			HttpGet get = new HttpGet(url);
			get.setHeader("x-kii-appid", MetadataUtil.getAppId(context));
			get.setHeader("x-kii-appkey", MetadataUtil.getAppKey(context));
			// A new client for each call.
			HttpResponse response = new DefaultHttpClient().execute(get);
			int status = response.getStatusLine().getStatusCode();
			// The body is read for every status, but only a 2xx answer returns it.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status >= 200 && status < 300) {
				return body;
			}
			Utils.logDebug("getConfigStringFromServer failed with Status Code: " + status);
		} catch (Exception e) {
			// Network and read errors are logged and end in null, like a non-2xx answer.
			Utils.logError("getConfigStringFromServer: " + e.getMessage(), e);
		}
		return null;
	}
}

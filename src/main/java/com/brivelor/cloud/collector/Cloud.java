/*
 * Cloud posts JSON events over HTTP to the configured endpoint, with app ID and app key headers.
 * It sends either one event per request or the whole list in one request. It returns how many
 * leading events were sent, capped at MessageExecutor.UPLOAD_MAX. The first event's "_type" picks
 * the endpoint. Every event gets an "_uploadedAt" stamp. In one-by-one mode, each event is also
 * written to a permanent local log before it is posted.
 */
package com.brivelor.cloud.collector;

import android.text.TextUtils;

import com.brivelor.cloud.util.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud 是发送event的业务逻辑对象
 */
class Cloud {
	
	/**
	 * The constructor always overwrites this default with the metadata value.
	 */
	private boolean mSendByBatch = true;

	private final String mAppID;

	private final String mAppKey;
	
	private static final String X_KII_APPKEY = "x-kii-appkey";
	
	private static final String X_KII_APPID = "x-kii-appid";
	
	private final String mEndPoint;
	
	interface ContentType {
		String EVENT = "application/vnd.kii.Event+json";
		String EVENT_LIST = "application/vnd.kii.EventRecordList+json";
	}
	
	/**
	 * Matched against the first event's _type; a match sends the whole array to the unverified
	 * endpoint.
	 */
	private static final String UNVERIFIED_PREFIX = "_unverified";

	Cloud(String appID, String appKey, String serverURL, boolean sendByBatch) {
		this.mAppID = appID;
		this.mAppKey = appKey;
		
		this.mSendByBatch = sendByBatch;
		
		this.mEndPoint = serverURL;
	}
	
	/**
	 * An empty array or a first element without _type only logs the JSONException and leaves type
	 * null, so the default endpoint is used; an empty array then returns 0.
	 */
	int sendEvents(JSONArray events) {
		String type = null;
		try {
			String typeStr = events.getJSONObject(0).getString("_type");
			
			// 表示要发送到未授权的过程
			if (typeStr.startsWith(UNVERIFIED_PREFIX)) {
				type = UNVERIFIED_PREFIX;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// send one by one
		if (!mSendByBatch) {
			for (int i = 0; i < events.length(); ++i) {
				// For example, 70 events send at most 50 and return 50, leaving the remaining 20
				// to the caller.
				if (i >= MessageExecutor.UPLOAD_MAX) {
					return i;
				}
				try {
					JSONObject event = events.getJSONObject(i);
					event.put("_uploadedAt", System.currentTimeMillis());
					saveEventLocally(event);
					boolean sent = sendMessage(ContentType.EVENT, event
							.toString(), type);
					// Stops at the first failed post and returns its index; a failure at index 3
					// returns 3, meaning events 0 to 2 were sent.
					if (!sent) {
						return i;
					}
				} catch (JSONException e) {
					Utils.logError("sendByBatch JSONException:"
							+ e.getMessage(), e);
				}
			}
			return events.length();
		}
		// send in a batch
		JSONArray sendingArray = new JSONArray();
		// The batch holds at most 50 events, and elements that are not JSON objects are left out.
		for (int i = 0; i < MessageExecutor.UPLOAD_MAX && i < events.length(); ++i) {
			try {
				JSONObject event = events.getJSONObject(i);
				event.put("_uploadedAt", System.currentTimeMillis());
				sendingArray.put(event);
			} catch (JSONException e) {
			}
		}
		if (sendingArray.length() == 0) {
			return 0;
		}
		boolean sent = sendMessage(ContentType.EVENT_LIST, sendingArray
				.toString(), type);
		if (sent) {
			return sendingArray.length();
		}
		// All or nothing: one failed post returns 0 even though the whole batch was attempted.
		return 0;
	}
	
	/**
	 * Builds a string-valued copy of the event for the permanent log and does not change the
	 * posted event.
	 */
	private void saveEventLocally(JSONObject event) {
		JSONObject readable = new JSONObject();
		Iterator<?> it = event.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			try {
				String value = event.getString(key);
				// A 13-character value starting with "13" is parsed as epoch milliseconds and gets
				// its Date text appended, for example "1300000000000, <date text>".
				if (value.length() == 13 && value.startsWith("13")) {
					long time = Long.parseLong(value);
					String timeString = new Date(time).toString();
					readable.put(key, value + ", " + timeString);
				} else {
					readable.put(key, value);
				}
			} catch (Exception e) {
			}
		}
		Utils.logDebug("saveEventLocally, json is " + readable.toString());
		// Calls Agent.getInstance(), which throws if the agent was never initialised.
		Storage.writeLine(Storage.getPermanentLogFile(Agent.getInstance()
				.getContext()), readable.toString());
	}

	/**
	 * Any Throwable from postData, including the exception thrown for a non-2xx status, becomes
	 * false here.
	 */
	private boolean sendMessage(String contentType, String message, String type) {
		long timeStamp = System.currentTimeMillis();
		
		boolean success = false;
		
		try {
			postData(message, contentType, type);
			
			Utils.logDebug("sendMessage(size:" + message.length() + ") in "
					+ (System.currentTimeMillis() - timeStamp) + "ms");
			
			success = true;
			
		} catch (Throwable e) {
			Utils.logError("sendMessage exception:" + e.getClass().toString()
					+ "; " + e.getMessage(), e);
		}
		
		return success;
	}

	private void postData(String body, String contentType, String type) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();

		String endPoint = mEndPoint;
		
		if (!TextUtils.isEmpty(type) && type.equals(UNVERIFIED_PREFIX)) {
			// For example, ".../events" becomes ".../unverified-events"; a URL that does not end
			// in "/events" is left unchanged.
			endPoint = endPoint.replaceAll("/events$", "/unverified-events");
		}
		
		Utils.logDebug(endPoint);
		
		HttpPost postRequest = new HttpPost(endPoint);
		
		postRequest.setHeader(X_KII_APPKEY, mAppKey);
		postRequest.setHeader(X_KII_APPID, mAppID);
		
		StringEntity entity = new StringEntity(body, "UTF-8");
		entity.setContentType(contentType);
		postRequest.setEntity(entity);
		
		Header[] headers = postRequest.getAllHeaders();
		for (Header header : headers) {
			// the app key is not written to the log
			String value = X_KII_APPKEY.equals(header.getName()) ? "***" : header.getValue();
			Utils.logDebug("header: [" + header.getName() + "]: [" + value + "]");
		}
		
		HttpResponse response = httpClient.execute(postRequest);
		StatusLine status = response.getStatusLine();
		// Only 2xx counts as success. Any other status logs the response and throws, and
		// sendMessage reports that as a failure.
		if (status.getStatusCode() >= 200
			&& status.getStatusCode() < 300) {
			Utils.logDebug("HTTP POST OK with Status Code: "
					+ status.getStatusCode());
			Utils.logDebug("URL: " + postRequest.getURI().toString());
			Utils.logDebug("Body: " + body);
			// one client per post: its connections are closed here
			httpClient.getConnectionManager().shutdown();
		} else {
			Utils.logDebug("HTTP POST has failed with Status Code:"
					+ status.getStatusCode());
			Utils.logDebug("Method: " + postRequest.getMethod());
			Utils.logDebug("URL: " + postRequest.getURI().toString());
			Utils.logDebug("Body: " + body);
			Utils.logDebug("Status Code: " + status.getStatusCode());
			Utils.logDebug("Status Line: " + status.getReasonPhrase());
			Utils.logDebug("Content: "
					+ EntityUtils.toString(response.getEntity()));
			httpClient.getConnectionManager().shutdown();
			throw new ClientProtocolException("Invalid HttpResponse("
					+ status.getStatusCode() + "):"
					+ status.getReasonPhrase());
		}
	}

}

/*
 * Reads a distribution ID from the app's manifest meta-data and sends an order to a remote payment
 * server. getOrderInfo turns an Order plus that ID into a JSON object, POSTs it as a UTF-8 body
 * and parses the reply as JSON. Every failure ends in a null result, not an exception.
 */
package com.brivelor.payment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class Utils {
	static String getDistributionId(Context context) {
		String distId = getDefaultStringValue(
				"com.brivelor.DISTRIBUTION_ID","",context);
		return distId;
	}

	/**
	 * Returns the manifest meta-data string for key. It falls back to defaultValue when package
	 * info can't be read, there is no meta-data, or the key is absent. A key whose value is not a
	 * string yields null from Bundle.getString.
	 */
	private static String getDefaultStringValue(String key,String defaultValue, Context context) {
		ApplicationInfo ai = null;
		try {

			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

		} catch (Exception ignored) {
		}

		String ret = defaultValue;
		if (ai != null && ai.metaData != null && ai.metaData.containsKey(key)) {
			ret = ai.metaData.getString(key);
		}
		return ret;
	}

	/**
	 * Runs the HTTP call on the calling thread. It returns null for any non-200 status, for
	 * example 500 or 302, without reading the body, and also returns null for any exception from
	 * building, sending or parsing.
	 */
	static JSONObject getOrderInfo(Order order, String distId) {

		try {
			JSONObject object = new JSONObject();
			object.put("subject", order.subject);
			object.put("body", order.body);
			object.put("total_fee", order.price);
			object.put("out_trade_no", order.id);
			object.put("distId", distId);

			String userId=order.userId;
			// userId and productId are sent only when non-empty, so null or "" leaves the key out
			// of the request.
			if(!TextUtils.isEmpty(userId)){
				object.put("userId",userId);
			}

			String productId=order.productId;
			if(!TextUtils.isEmpty(productId)){
				object.put("productId",productId);
			}

			HttpPost post = new HttpPost(
					"http://payment.kiicloud.com/newtrade.php");

			// Send the order as a JSON string in the request body
			StringEntity input = new StringEntity(object.toString(),"utf-8");
			post.setEntity(input);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				String responseString = EntityUtils.toString(response
						.getEntity());
				BaseHelper.log("Utils", responseString);
				return new JSONObject(responseString);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}

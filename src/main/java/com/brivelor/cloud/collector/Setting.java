/*
 * Setting holds the collection parameters taken from a server-supplied JSON document. The
 * constructor restores the last saved JSON from SharedPreferences. refreshSetting downloads new
 * JSON once the stored config timeout has passed, records the next timeout, applies the JSON and
 * saves it. The two watchdog intervals are copied from the "app_data" section. The other getters
 * read their section on each call and fall back to -1 or false.
 */
package com.brivelor.cloud.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.TextUtils;

import com.brivelor.cloud.util.ServerWrapper;
import com.brivelor.cloud.util.SettingsUtil;
import com.brivelor.cloud.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有的控制属性的参数BEAN文件，所有的控制参数都由服务器的控制
 *
 */
public class Setting {

	interface DefaultValue {
		/**
		 * Used as 1800 and 3600 whenever app_data or its interval keys are missing.
		 */
		int WATCH_DOG_INTERVAL_WHEN_ACTIVE = 30 * 60;
		int WATCH_DOG_INTERVAL_WHEN_SLEEP  = 60 * 60;
	}
	
	interface SettingKey {
		String WATCH_DOG_INTERVAL_WHEN_ACTIVE  = "watchDogIntervalActive";
		String WATCH_DOG_INTERVAL_WHEN_SLEEP   = "watchDogIntervalSleep";
	}

	
	private Preference.OnPreferenceChangeListener mListener;
	
	private JSONObject mSettingJSON = new JSONObject();
	
	private int mWatchDogIntervalActive = DefaultValue.WATCH_DOG_INTERVAL_WHEN_ACTIVE;
	private int mWatchDogIntervalSleep = DefaultValue.WATCH_DOG_INTERVAL_WHEN_SLEEP;

	private Context mContext;

	public Setting(Context context) {
		mContext = context.getApplicationContext();
		
		// Reads the settings saved by the last refresh; a fresh install uses the "{}" defaults.
		SharedPreferences sp = context.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		String json = sp.getString("lastSettings", "{}");
		
		refreshField(json);
	}

	/**
	 * A parsed document replaces mSettingJSON whole; intervals change only when app_data exists.
	 * For example, {"app_data":{"active_scan_interval":600}} gives active 600 and resets sleep to
	 * 3600. A parse failure changes nothing.
	 */
	private void refreshField(String jsonStr) {
		Utils.logDebug("Refresh setting field");
		try {
			JSONObject json = new JSONObject(jsonStr);

			mSettingJSON = json;
			
			JSONObject appData = json.optJSONObject("app_data");
			if (appData != null) {
				int active = appData.optInt("active_scan_interval",  DefaultValue.WATCH_DOG_INTERVAL_WHEN_ACTIVE);
				int sleep  = appData.optInt("sleep_scan_interval", DefaultValue.WATCH_DOG_INTERVAL_WHEN_SLEEP);
				
				mWatchDogIntervalActive = active;
				mWatchDogIntervalSleep = sleep;
			}
			
		} catch (JSONException e) {

			Utils.logError("cannot parse json setting " + jsonStr, e);
			
		}
	}

	
	// 获取配置信息，从网络上面获取，服务器上面下载
	public boolean refreshSetting() {

		boolean result = false;

		if (SettingsUtil.isDataCollectorConfigTimeout(mContext)) {
			String url = SettingsUtil.getDataCollectorConfigUrl(mContext);

			if (!TextUtils.isEmpty(url)) {
				String json = ServerWrapper.getConfigStringFromServer(mContext, url);
				try {
					JSONObject jsonObj = new JSONObject(json);
					// refresh_interval is required; without it the exception skips applying and
					// saving and the method returns false. An interval of 1000 at time T sets the
					// next timeout to T+1000.
					long refresh_interval = jsonObj.getLong("refresh_interval");
					long timeout = refresh_interval + System.currentTimeMillis();
					SettingsUtil.saveDataCollectorConfigTimeout(mContext, timeout);
					refreshField(json);
					// Persisted so the next constructor starts from this document instead of
					// defaults.
					mContext.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE).edit().putString("lastSettings", json).commit();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}


	public int getWatchDogIntervalActive() {
		return mWatchDogIntervalActive;
	}
	
	
	public int getWatchDogIntervalSleep() {
		return mWatchDogIntervalSleep;
	}


	/**
	 * False when the section is missing or has no "enabled" value.
	 */
	public boolean isEnabled(String section) {
		
		JSONObject node = mSettingJSON.optJSONObject(section);
		
		return node != null ? node.optBoolean("enabled") : false;
	}


	/**
	 * -1 when the section or its "interval" is missing.
	 */
	public long getUploadInterval(String section) {
		
		JSONObject node = mSettingJSON.optJSONObject(section);
		
		return node != null ? node.optLong("interval", -1) : -1;
		
	}
	
	public long getAppDataScanInterval() {
		
		JSONObject node = mSettingJSON.optJSONObject("app_data");
		
		return node != null ? node.optLong("scan_interval", -1) : -1;
		
	}
	
	public long getAppDataSaveInterval() {
		
		JSONObject node = mSettingJSON.optJSONObject("app_data");
		
		return node != null ? node.optLong("save_interval", -1) : -1;
		
	}
	
	public boolean isScanSystemApp() {
		
		JSONObject node = mSettingJSON.optJSONObject("app_data");
		
		return node != null ? node.optBoolean("system", false) : false;
	}
	
}

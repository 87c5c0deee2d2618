/*
 * Base class for collectors. Its hooks initialize, onAlarmWakeUp and onExecuteMessage do nothing
 * unless a subclass overrides them. After a message runs, onPostExecuteMessage calls send once the
 * time stored by setNextSendTime has arrived. The default time of 0 turns sending off. getInterval
 * and isCategoryEnabled help subclasses read timing and feature switches from configuration and
 * from the agent's Setting.
 */
package com.brivelor.cloud.collector.event;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Setting;

import org.json.JSONObject;

abstract public class Collector {

	abstract protected boolean send(final long currentTime);

	/**
	 * With a next time of 1000, currentTime 999 gives false and 1000 gives true; a next time of 0
	 * or below never qualifies.
	 */
	protected boolean needToSend(long currentTime) {
		return mNextSendTime > 0 && mNextSendTime <= currentTime;
	}

	public void initialize() {
		
	}

	public void onAlarmWakeUp(long lastExecuteTime, long currentTime) {

	}

	public void onExecuteMessage(String message) {

	}

	public void onPostExecuteMessage(final Agent agent, final long currentTime) {
		if (needToSend(currentTime)) {
			// The result of send is ignored and mNextSendTime is not changed here, so a subclass
			// must move it forward or send runs again after every message.
			send(currentTime);
		}
		return;
	}

	protected void setNextSendTime(long nextSendTime) {
		mNextSendTime = nextSendTime;
	}

	/**
	 * The interval is in milliseconds: {"interval":3600000} gives one hour, while a null config or
	 * a missing key gives 86400000.
	 */
	protected long getInterval(JSONObject config) {
		return config != null ? config.optLong(CONFIG_INTERVAL, 1000 * 60 * 60 * 24) : 1000 * 60 * 60 * 24; // default: 1 day
	}

	/**
	 * A missing Setting counts as disabled.
	 */
	protected boolean isCategoryEnabled(final String category) {
		Setting setting = Agent.getInstance().getSetting();
		return (setting != null && setting.isEnabled(category));
	}

	private long mNextSendTime;

	protected static final String FIELD_APP = "app";
	protected static final String FIELD_DEVICE = "dev";
	protected static final String FIELD_USER_PROFILE = "usage_info";
	protected static final String EVENT_APP_INSTALLED = "app_installed";
	protected static final String EVENT_APP_UNINSTALLED = "app_uninstalled";
	protected static final String EVENT_APP_ACTIVE = "app_active";
	protected static final String EVENT_DEV_PROFILE = "dev_profile";
	protected static final String EVENT_USER_PROFILE = "user_profile";
	protected static final String VALUE_EMPTY = "empty";

	public static final String APP_CONFIG_KEY = "app_data";
	public static final String DEVICE_CONFIG_KEY = "device_info";
	public static final String USAGE_CONFIG_KEY = "usage_info";
	public static final String PHONE_CONTENT_CONFIG_KEY = "contents_count_phone";
	public static final String MEDIA_CONTENT_CONFIG_KEY = "contents_count_media";
	public static final String LOCATION_CONFIG_KEY = "location_info";
	public static final String CUSTOM_EVENTS_CONFIG_KEY = "custom_events";

	private static final String CONFIG_INTERVAL = "interval";
}

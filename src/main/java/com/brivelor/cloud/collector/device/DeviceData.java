/*
 * Captures device attributes once, at construction, into a map keyed by the names in the nested
 * Field interface, and returns that same map from getEntities, so later changes through the
 * returned map are visible here. A null context leaves the map empty. The SDK level is stored as a
 * string value, not an integer.
 */
package com.brivelor.cloud.collector.device;

import android.content.Context;
import android.os.Build;

import com.brivelor.cloud.util.MetadataUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceData implements DataInterface {

	public DeviceData(Context context) {
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		if (context == null) {
			return;
		}

		// A null locale skips both country and language, while the other entries are still added.
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null) {
			entities.put(Field.COUNTRY, new Value(locale.getCountry()));
			entities.put(Field.LANGUAGE, new Value(locale.getLanguage()));
		}
		entities.put(Field.MODEL, new Value(Build.MODEL));
		entities.put(Field.SDK, new Value(Integer.toString(Build.VERSION.SDK_INT)));
		entities.put(Field.TIMEZONE, new Value(TimeZone.getDefault().getID()));
		entities.put(Field.APP_CHANNEL, new Value(MetadataUtil.getDistributionId(context)));
		entities.put(Field.MANUFACTURER, new Value(Build.MANUFACTURER));
		entities.put(Field.APP_ID, new Value(MetadataUtil.getAppId(context)));
	}

	@Override
	public Map<String, Value> getEntities() {
		return entities;
	}

	/**
	 * This initializer runs before the constructor body, so the map already exists when
	 * initWithContext fills it.
	 */
	private Map<String, Value> entities = new HashMap<String, Value>();

	/**
	 * Inside this class, this private Field hides DataInterface.Field, so Field.DEVICE_ID and
	 * Field.SHARE_APPS cannot be reached through the short name here.
	 */
	private interface Field {
		public static final String COUNTRY = "country";
		public static final String LANGUAGE = "language";
		public static final String MODEL = "model";
		public static final String SDK = "SDK";
		public static final String TIMEZONE = "timezone";
		public static final String APP_CHANNEL = "channelID";
		public static final String MANUFACTURER = "manufacturer";
		public static final String APP_ID = "appid";
	}
}

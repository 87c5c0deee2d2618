/*
 * Contract for sources that expose named values, where each value is a Value: a tagged holder
 * whose constructor records both a type code and the boxed value.
 */
package com.brivelor.cloud.collector.device;

import java.util.Map;

public interface DataInterface {

	public interface Field {
		public static final String DEVICE_ID = "_deviceID";
		public static final String SHARE_APPS = "share_apps";
	}

	public Map<String, Value> getEntities();// EntityName => value

	/**
	 * Callers should check getType before choosing a getter, because each getter casts the stored
	 * object, and a mismatched getter, such as getInt on new Value(5L), throws ClassCastException.
	 */
	public class Value {
		public interface Type {
			public static final int INTEGER = 1;
			public static final int LONG = 2;
			public static final int FLOAT = 3;
			public static final int DOUBLE = 4;
			public static final int STRING = 5;
		}

		public Value(int value) {
			mType = Type.INTEGER;
			mValue = value;
		}

		public Value(long value) {
			mType = Type.LONG;
			mValue = value;
		}

		public Value(float value) {
			mType = Type.FLOAT;
			mValue = value;
		}

		public Value(double value) {
			mType = Type.DOUBLE;
			mValue = value;
		}

		public Value(String value) {
			mType = Type.STRING;
			mValue = value;
		}

		public int getType() {
			return mType;
		}

		public int getInt() {
			return (Integer) mValue;
		}

		public long getLong() {
			return (Long) mValue;
		}

		public float getFloat() {
			return (Float) mValue;
		}

		public double getDouble() {
			return (Double) mValue;
		}

		public String getString() {
			return (String) mValue;
		}

		private int mType;

		private Object mValue;
	}
}

/*
 * Wraps a JSONObject body that other code fills through put and appendEvent and reads back through
 * toJSON. Any constructor input that cannot be parsed gives an empty body rather than an error.
 */
package com.brivelor.cloud.collector.event;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	public Event() {
		body = new JSONObject();
	}

	/**
	 * The toString round trip makes a separate copy, so later changes to either object do not
	 * affect the other; a null argument throws NullPointerException, which is not caught.
	 */
	public Event(JSONObject json) {
		try {
			this.body = new JSONObject(json.toString());
		} catch (JSONException e) {
			body = new JSONObject();
		}
	}

	public Event(String jsonString) {
		try {
			this.body = new JSONObject(jsonString);
		} catch (JSONException e) {
			body = new JSONObject();
		}
	}

	public void put(String key, int value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, long value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, float value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	/**
	 * org.json rejects NaN and infinite doubles with JSONException, so such puts are dropped
	 * without notice.
	 */
	public void put(String key, double value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, String value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	/**
	 * Keys from the other event overwrite existing ones: a body of {a:1} merged with {a:2,b:3}
	 * becomes {a:2,b:3}.
	 */
	public void appendEvent(Event event) {
		JSONObject json = event.toJSON();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				body.put(key, json.get(key));
			} catch (JSONException e) {
			}
		}
	}

	public JSONObject toJSON() {
		return body;
	}

	private JSONObject body;

}

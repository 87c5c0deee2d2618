package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object of a bucket: its fields, with the server's _id, _created and _modified once saved.
 */
public class KiiObject implements FileHolder {
    final KiiBucket bucket;
    private final JSONObject fields;

    KiiObject(KiiBucket bucket, JSONObject fields) {
        this.bucket = bucket;
        this.fields = fields == null ? new JSONObject() : fields;
    }

    /** Null when not saved yet. */
    String getID() {
        return fields.optString("_id", null);
    }

    /** Null when the field is missing. */
    public String getString(String key) {
        return fields.optString(key, null);
    }

    /** NaN when the field is missing or not a number. */
    public double getDouble(String key) {
        return fields.optDouble(key);
    }

    /** 0 when the field is missing or not a number. */
    public long getLong(String key) {
        return fields.optLong(key);
    }

    /** Sets a field (a String, number or Boolean), stored by the next save(). */
    public void set(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of the fields, with the server's _id, _created and _modified once saved. */
    public JSONObject toJSON() {
        try {
            return new JSONObject(fields.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the object: a new one is created in its bucket, a saved one is replaced. */
    public void save() throws AppException, IOException {
        String id = getID();
        JSONObject answer = id == null
                ? Kii.request("POST", bucket.path() + "/objects", fields, null)
                : Kii.request("PUT", bucket.path() + "/objects/" + android.net.Uri.encode(id), fields, null);
        for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
            String key = keys.next();
            set(key, answer.opt(key));
        }
    }
}

package com.brivelor.cloud.storage.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on the fields of a bucket's objects.
 */
public class KiiClause {
    private final JSONObject json;

    private KiiClause(JSONObject json) {
        this.json = json;
    }

    /** Objects whose field key holds exactly value. */
    public static KiiClause equals(String key, String value) {
        try {
            // Gives {"type":"eq","field":key,"value":value}; a null value leaves out the value
            // key.
            return new KiiClause(new JSONObject().put("type", "eq").put("field", key).put("value", value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The held object itself, so changes to it change the clause.
     */
    public JSONObject toJSON() {
        return json;
    }
}

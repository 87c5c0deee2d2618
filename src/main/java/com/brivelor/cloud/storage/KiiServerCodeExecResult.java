package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * The result of a server code run: what the entry returned.
 */
public class KiiServerCodeExecResult {
    private final JSONObject returnedValue;

    KiiServerCodeExecResult(JSONObject returnedValue) {
        this.returnedValue = returnedValue;
    }

    /**
     * Null when the answer's returnedValue is missing or not a JSON object.
     */
    public JSONObject getReturnedValue() {
        return returnedValue;
    }
}

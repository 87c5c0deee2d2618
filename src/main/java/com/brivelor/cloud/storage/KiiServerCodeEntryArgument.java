package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * The argument of a server code run: the entry's named parameters.
 */
public class KiiServerCodeEntryArgument {
    /**
     * Sent as the request body of execute, as given.
     */
    final JSONObject args;

    public KiiServerCodeEntryArgument(JSONObject args) {
        this.args = args;
    }
}

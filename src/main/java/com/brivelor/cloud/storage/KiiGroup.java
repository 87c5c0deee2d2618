package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * A group of users, as the cloud lists it: its id, name, owner and members.
 */
public class KiiGroup {
    private final JSONObject fields;

    KiiGroup(JSONObject fields) {
        this.fields = fields;
    }

    public String getID() {
        return fields.optString("groupID", null);
    }

    public String getGroupName() {
        return fields.optString("name", null);
    }
}

package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * A message sent to a topic's subscribers: its data, as the app's own keys and values.
 */
public class KiiPushMessage {
    /**
     * Sent unchanged as the request body of KiiTopic.sendMessage.
     */
    final JSONObject data;

    public KiiPushMessage(JSONObject data) {
        this.data = data;
    }
}

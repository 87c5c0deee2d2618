package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;

/**
 * A push topic of the app (Kii.topic) that users can subscribe to. The user who saves it owns it
 * and may delete it; any signed-in user may send to it.
 */
public class KiiTopic implements KiiSubscribable {
    private final String name;

    KiiTopic(String name) {
        this.name = name;
    }

    /** Makes the topic in the cloud; refused when it exists. */
    public void save() throws IOException, AppException {
        Kii.request("PUT", path(), null, null);
    }

    public void delete() throws IOException, AppException {
        Kii.request("DELETE", path(), null, null);
    }

    public void sendMessage(KiiPushMessage message) throws IOException, AppException {
        // The message's data is the body as is, with nothing added.
        Kii.request("POST", path() + "/messages", message.data, null);
    }

    String path() {
        // Encoded so the name stays one path segment; the subscription path is built on this as
        // well.
        return "topics/" + Uri.encode(name);
    }
}

package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The current user's devices that receive push messages, each by its push registration id.
 */
public class KiiPushInstallation {

    public void install(String registrationId) throws IOException, AppException {
        // No token is given, so the signed-in user's is sent.
        Kii.request("POST", "installations",
                new JSONObject(Collections.singletonMap("deviceID", registrationId)), null);
    }

    public void uninstall(String registrationId) throws IOException, AppException {
        // The registration id is URI-encoded so it stays one path segment.
        Kii.request("DELETE", "installations/" + Uri.encode(registrationId), null, null);
    }
}

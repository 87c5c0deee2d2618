package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;

/**
 * An entry point of the app's server code (Kii.serverCodeEntry), run in the cloud as the current
 * user, or as nobody when no user is signed in.
 */
public class KiiServerCodeEntry {
    private final String name;

    KiiServerCodeEntry(String name) {
        this.name = name;
    }

    /**
     * The argument must not be null, since its args become the request body.
     */
    public KiiServerCodeExecResult execute(KiiServerCodeEntryArgument argument) throws IOException, AppException {
        // The name is percent-encoded so it stays one path segment; the result holds null when
        // returnedValue is not a JSON object.
        return new KiiServerCodeExecResult(Kii.request("POST", "server-code/" + Uri.encode(name),
                argument.args, null).optJSONObject("returnedValue"));
    }
}

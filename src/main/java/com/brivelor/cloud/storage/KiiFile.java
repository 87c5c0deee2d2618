package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.async.executor.KiiFileTask;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file of a file bucket: its metadata (title, mimeType, with the server's _id, _created,
 * _modified and _trashed once saved) and its body. A file in the trash keeps both until deleted.
 */
public class KiiFile implements FileHolder {
    final KiiFileBucket bucket;
    /**
     * Not final: refresh replaces it, and saves merge the server's answer into it.
     */
    private JSONObject fields;
    /** Where a new file's body comes from; null for a file read from the cloud. */
    private final File source;

    KiiFile(KiiFileBucket bucket, JSONObject fields, File source) {
        this.bucket = bucket;
        this.fields = fields == null ? new JSONObject() : fields;
        this.source = source;
    }

    /** Null when not saved yet. */
    String getID() {
        // The null fallback makes an unsaved file read as null rather than an empty string.
        return fields.optString("_id", null);
    }

    /** Null when the field is missing. */
    public String getString(String key) {
        return fields.optString(key, null);
    }

    /** Stores the metadata, then the body from the local file the file was made with, if any. */
    public void save() throws AppException, IOException {
        saveMetaData();
        // Metadata is saved first so the file has an _id, and so a path, before its body is put.
        if (source != null) {
            // Without a mimeType, the body is sent as application/octet-stream.
            Kii.putBody(path(), source, fields.optString("mimeType", "application/octet-stream"), null);
        }
    }

    /** Stores the metadata: a new file is created in its bucket, a saved one is replaced. */
    public void saveMetaData() throws AppException, IOException {
        // With no _id yet, the file is created in the bucket; otherwise it is replaced at its own
        // path.
        JSONObject answer = getID() == null
                ? Kii.request("POST", bucket.path() + "/files", fields, null)
                : Kii.request("PUT", path(), fields, null);
        // Merging keeps any _id from the answer, so later calls use the file's own path.
        merge(answer);
    }

    /** Deletes the file with its body, in the trash or not. */
    public void delete() throws AppException, IOException {
        Kii.request("DELETE", path(), null, null);
    }

    /** Reads the metadata again from the cloud. */
    public void refresh() throws AppException, IOException {
        // Replaces the local fields entirely, dropping changes not yet saved.
        fields = Kii.request("GET", path(), null, null);
    }

    public void moveToTrash() throws AppException, IOException {
        merge(Kii.request("POST", path() + "/trash", null, null));
    }

    public void restoreFromTrash() throws AppException, IOException {
        merge(Kii.request("DELETE", path() + "/trash", null, null));
    }

    /** A URL anyone can read the body at, with no end. */
    public String publish() throws AppException, IOException {
        return publish(0);
    }

    /** A URL anyone can read the body at until expiresAt (milliseconds since 1970; 0: no end). */
    public String publish(long expiresAt) throws AppException, IOException {
        JSONObject body = new JSONObject();
        put(body, "expiresAt", expiresAt);
        return Kii.request("POST", path() + "/body/publish", body, null).optString("url");
    }

    /** Writes the body to the file at targetPath, reporting progress to the task. */
    public void downloadFileBody(KiiFileTask task, String targetPath) throws AppException, IOException {
        KiiCloudEngine.downloadFileRequest(task, targetPath, Kii.newRequest("GET", path() + "/body", null));
    }

    String path() {
        // Meaningful only once saved, since the path is built from the _id.
        return bucket.path() + "/files/" + Uri.encode(getID());
    }

    private void merge(JSONObject answer) {
        // Keys in the answer overwrite local ones. Keys absent from it are left as they were.
        for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
            String key = keys.next();
            put(fields, key, answer.opt(key));
        }
    }

    /**
     * JSONObject.put throws for a null key or a non-finite number; that is rethrown unchecked.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

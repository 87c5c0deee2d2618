package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.engine._HttpProgressCallback;
import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object of a bucket: its fields, with the server's _id, _created and _modified once saved.
 */
public class KiiObject implements FileHolder {
    final KiiBucket bucket;
    /**
     * Not final: refresh replaces it, and saves add the server's answer to it.
     */
    private JSONObject fields;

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
            // A null value removes the key, as JSONObject.put does.
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of the fields, with the server's _id, _created and _modified once saved. */
    public JSONObject toJSON() {
        try {
            // Copied through its string form so changes to the result leave these fields
            // untouched.
            return new JSONObject(fields.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the object: a new one is created in its bucket, a saved one gets these fields added. */
    public void save() throws AppException, IOException {
        // Same as save(true), with no conflict check.
        save(true);
    }

    /**
     * As save(); without overwrite, a saved object that was saved again in the cloud since it was
     * read here is refused (ConflictException).
     */
    public void save(boolean overwrite) throws AppException, IOException {
        store("POST", overwrite);
    }

    /** As save(overwrite), but a saved object's fields in the cloud are replaced by these. */
    public void saveAllFields(boolean overwrite) throws AppException, IOException {
        store("PUT", overwrite);
    }

    private void store(String method, boolean overwrite) throws AppException, IOException {
        // A new object is always POSTed to the bucket, whatever the method or overwrite. A saved
        // one uses method, adding "?overwrite=false" for the conflict check.
        JSONObject answer = getID() == null
                ? Kii.request("POST", bucket.path() + "/objects", fields, null)
                : Kii.request(method, path() + (overwrite ? "" : "?overwrite=false"), fields, null);
        // Adding the answer's keys gives the object its _id on a first save, and with it a path.
        for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
            String key = keys.next();
            set(key, answer.opt(key));
        }
    }

    /** Deletes the object with its body. */
    public void delete() throws AppException, IOException {
        Kii.request("DELETE", path(), null, null);
    }

    /** Reads the fields again from the cloud. */
    public void refresh() throws AppException, IOException {
        // Replaces all local fields, dropping changes not yet saved.
        fields = Kii.request("GET", path(), null, null);
    }

    /** The object's access rights. */
    public KiiACL acl() {
        // Needs a saved object, since the ACL path is built from the _id.
        return new KiiACL(path());
    }

    /** Stores the local file as the object's body, reporting to progress (may be null). */
    public void uploadBody(File file, String contentType, _HttpProgressCallback progress)
            throws AppException, IOException {
        // The object must be saved first, since the body path uses its _id.
        Kii.putBody(path(), file, contentType, progress);
    }

    /** Writes the object's body to the local file, reporting to progress (may be null). */
    public void downloadBody(File file, _HttpProgressCallback progress) throws AppException, IOException {
        KiiCloudEngine.downloadFileRequest(Kii.newRequest("GET", path() + "/body", null), file, progress);
    }

    public void deleteBody() throws AppException, IOException {
        Kii.request("DELETE", path() + "/body", null, null);
    }

    /** A URL anyone can read the body at, with no end. */
    public String publishBody() throws AppException, IOException {
        return publishBodyExpiresAt(0);
    }

    /** A URL anyone can read the body at until expiresAt (milliseconds since 1970; 0: no end). */
    public String publishBodyExpiresAt(long expiresAt) throws AppException, IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("expiresAt", expiresAt);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return Kii.request("POST", path() + "/body/publish", body, null).optString("url");
    }

    /** A URL anyone can read the body at for the next seconds. */
    public String publishBodyExpiresIn(int seconds) throws AppException, IOException {
        // seconds is widened to long before multiplying, so it can't overflow int: 3600 gives now
        // + 3,600,000 ms.
        return publishBodyExpiresAt(System.currentTimeMillis() + seconds * 1000L);
    }

    private String path() {
        return bucket.path() + "/objects/" + Uri.encode(getID());
    }
}

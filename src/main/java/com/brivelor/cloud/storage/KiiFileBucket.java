package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named bucket of files of the app (Kii.fileBucket), with its trash.
 */
public class KiiFileBucket {
    final String name;

    KiiFileBucket(String name) {
        this.name = name;
    }

    /** A new file whose body is the local file, stored by its save(). */
    public KiiFile file(File source, String title, String mimeType) {
        try {
            // Nothing reaches the cloud until save(), which stores the metadata and then the body.
            return new KiiFile(this, new JSONObject().put("title", title).put("mimeType", mimeType), source);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The files that meet the query, those in the trash when trashed, the others when not. */
    public KiiQueryResult<KiiFile> query(KiiQuery query, boolean trashed) throws IOException, AppException {
        // A null query is sent as an empty KiiQuery; the trashed flag is added to its JSON.
        JSONObject body = (query == null ? new KiiQuery(null) : query).toJSON();
        try {
            body.put("trashed", trashed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONArray array = Kii.request("POST", path() + "/query", body, null).optJSONArray("results");
        List<KiiFile> files = new ArrayList<KiiFile>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Files read from the cloud have no source, so their save() stores metadata only.
            files.add(new KiiFile(this, array.optJSONObject(i), null));
        }
        return new KiiQueryResult<KiiFile>(files);
    }

    /** Deletes the files in the trash when trashed, the others when not. */
    public void delete(boolean trashed) throws IOException, AppException {
        // trashed is sent in the query string as "true" or "false".
        Kii.request("DELETE", path() + "?trashed=" + trashed, null, null);
    }

    String path() {
        // The name is URI-encoded so it stays one path segment.
        return "filebuckets/" + Uri.encode(name);
    }
}

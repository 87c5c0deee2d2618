package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named bucket of objects: the app's own (Kii.bucket) or a user's (KiiUser.bucket).
 */
public class KiiBucket implements KiiSubscribable {
    /** Null for an app bucket. */
    final KiiUser user;
    final String name;

    KiiBucket(KiiUser user, String name) {
        this.user = user;
        this.name = name;
    }

    /** A new object of this bucket, stored by its save(). */
    public KiiObject object() {
        // Null fields give an unsaved object with no _id.
        return new KiiObject(this, null);
    }

    public KiiQueryResult<KiiObject> query(KiiQuery query) throws IOException, AppException {
        // A null query is sent as an empty KiiQuery. A missing "results" array gives an empty
        // result.
        JSONArray array = Kii.request("POST", path() + "/query", body(query), null).optJSONArray("results");
        List<KiiObject> objects = new ArrayList<KiiObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(new KiiObject(this, array.optJSONObject(i)));
        }
        return new KiiQueryResult<KiiObject>(objects);
    }

    /** How many objects meet the query. */
    public int count(KiiQuery query) throws IOException, AppException {
        // A missing "count" reads as 0.
        return Kii.request("POST", path() + "/count", body(query), null).optInt("count");
    }

    /** Deletes the bucket with all its objects. */
    public void delete() throws IOException, AppException {
        Kii.request("DELETE", path(), null, null);
    }

    /** buckets/&lt;name&gt;, or users/&lt;user id&gt;/buckets/&lt;name&gt; for a user's bucket. */
    String path() {
        // Both the user id and the name are URI-encoded so each stays one segment, e.g. "my
        // bucket" gives "buckets/my%20bucket".
        return (user == null ? "" : "users/" + Uri.encode(user.getID()) + "/") + "buckets/" + Uri.encode(name);
    }

    private static JSONObject body(KiiQuery query) {
        return (query == null ? new KiiQuery(null) : query).toJSON();
    }
}

package com.brivelor.cloud.storage;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URIs that name objects in the SDK's own records (e.g. of resumable transfers).
 */
public class KiiInternalUtil {

    /** kiicloud://[users/&lt;id&gt;/]buckets/&lt;name&gt;/objects/&lt;id&gt;; null when not saved yet. */
    public static Uri toUri2(KiiObject object) {
        String id = object.getID();
        // The bucket path, with any user segments, becomes the URI's host and path.
        return id == null ? null : Uri.parse("kiicloud://" + object.bucket.path() + "/objects/" + Uri.encode(id));
    }

    /** kiicloud://filebuckets/&lt;name&gt;/files/&lt;id&gt;; null when not saved yet. */
    public static Uri toUri2(KiiFile file) {
        return file.getID() == null ? null : Uri.parse("kiicloud://" + file.path());
    }

    /** The object a URI of toUri2 names. */
    public static KiiObject fromUri2(Uri uri) {
        List<String> segments = new ArrayList<String>();
        // The host holds the first path word ("users" or "buckets"), so it is put back in front of
        // the path segments.
        segments.add(uri.getHost());
        segments.addAll(uri.getPathSegments());
        int n = segments.size();
        // Accepts 4 segments, buckets/<name>/objects/<id>, or 6,
        // users/<id>/buckets/<name>/objects/<id>. Anything else is refused.
        if (!(n == 4 || n == 6 && "users".equals(segments.get(0)))
                || !"buckets".equals(segments.get(n - 4)) || !"objects".equals(segments.get(n - 2))) {
            throw new IllegalArgumentException("Not an object URI: " + uri);
        }
        try {
            // Only the user id is known, so the user carries just that field.
            KiiUser user = n == 6 ? new KiiUser(new JSONObject().put("userID", segments.get(1))) : null;
            return new KiiObject(new KiiBucket(user, segments.get(n - 3)), new JSONObject().put("_id", segments.get(n - 1)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

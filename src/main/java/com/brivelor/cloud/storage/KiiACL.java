package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access rights of an object (KiiObject.acl): the entries granted in the cloud, changed by
 * the entries put here and saved.
 */
public class KiiACL {
    private final String path;
    private final List<KiiACLEntry> changes = new ArrayList<KiiACLEntry>();

    KiiACL(String objectPath) {
        // Every call goes to <object path>/acl.
        this.path = objectPath + "/acl";
    }

    /** Grants or revokes the entry's action at the next save(). */
    public void putACLEntry(KiiACLEntry entry) {
        // Nothing is sent until save(). Duplicates are kept and sent in the order they were put.
        changes.add(entry);
    }

    /** The entries granted in the cloud. */
    public Set<KiiACLEntry> listACLEntries() throws IOException, AppException {
        JSONArray array = Kii.request("GET", path, null, null).optJSONArray("entries");
        Set<KiiACLEntry> entries = new HashSet<KiiACLEntry>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject e = array.optJSONObject(i);
            // Every listed entry is built as a grant, so it equals a grant entry put here with the
            // same subject and action.
            entries.add(new KiiACLEntry(e.optString("subject"), e.optString("action"), true));
        }
        return entries;
    }

    /** Sends the entries put since the last save. */
    public void save() throws IOException, AppException {
        JSONArray array = new JSONArray();
        try {
            for (KiiACLEntry e : changes) {
                array.put(new JSONObject().put("subject", e.subject).put("action", e.action).put("grant", e.grant));
            }
            Kii.request("PUT", path, new JSONObject().put("entries", array), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Cleared only after the request succeeds, so a failed save keeps the changes for a retry.
        changes.clear();
    }
}

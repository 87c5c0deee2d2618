package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of users, as the cloud lists it: its id, name, owner and members. Its members may read
 * it; only its owner may rename or delete it.
 */
public class KiiGroup {
    private JSONObject fields;

    KiiGroup(JSONObject fields) {
        // Holds only the name before save, gains groupID after it, and is replaced by refresh.
        this.fields = fields;
    }

    public String getID() {
        return fields.optString("groupID", null);
    }

    public String getGroupName() {
        return fields.optString("name", null);
    }

    /** Makes the group in the cloud, the current user its owner and first member; a saved one keeps its name. */
    public void save() throws IOException, AppException {
        if (getID() == null) {
            // No groupID means the group is not made yet: the POST creates it, and the id it
            // returns is kept.
            put("groupID", Kii.request("POST", "groups", fields, null).optString("groupID"));
        } else {
            // A saved group only resends its current name.
            changeName(getGroupName());
        }
    }

    public void changeName(String name) throws IOException, AppException {
        // The local name changes only after the request succeeds.
        Kii.request("PUT", path() + "/name", new JSONObject(Collections.singletonMap("name", name)), null);
        put("name", name);
    }

    public KiiUser getOwner() throws IOException, AppException {
        // Refreshed first so the owner id is the cloud's current one. This replaces the local
        // fields.
        refresh();
        return new KiiUser(Kii.request("GET", "users/" + Uri.encode(fields.optString("owner")), null, null));
    }

    public List<KiiUser> listMembers() throws IOException, AppException {
        JSONArray array = Kii.request("GET", path() + "/members", null, null).optJSONArray("members");
        List<KiiUser> members = new ArrayList<KiiUser>();
        for (int i = 0; array != null && i < array.length(); i++) {
            members.add(new KiiUser(array.optJSONObject(i)));
        }
        return members;
    }

    /** Reads the name, owner and members again from the cloud. */
    public void refresh() throws IOException, AppException {
        fields = Kii.request("GET", path(), null, null);
    }

    public void delete() throws IOException, AppException {
        Kii.request("DELETE", path(), null, null);
    }

    private void put(String key, String value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String path() {
        // Needs a saved group, since the path is built from groupID.
        return "groups/" + Uri.encode(getID());
    }
}

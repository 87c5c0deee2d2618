package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.async.executor.KiiUserTask;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.exception.app.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the app's cloud. Logging in or registering makes the user the current one, whose
 * access token goes with every later request. The blocking calls must run off the main thread;
 * the ones with a callback run on KiiTaskExecutor and answer on the main thread.
 */
public class KiiUser {

    /**
     * Set by login and register, which may run on the executor thread; volatile makes the latest
     * user visible to every thread.
     */
    private static volatile KiiUser currentUser;

    /** The user's fields as the server keeps them: userID, loginName, email, phone... */
    private JSONObject fields;
    /**
     * Package-private so _KiiUserInternalBridge can replace it.
     */
    String accessToken;

    KiiUser(JSONObject fields) {
        this.fields = fields;
    }

    public static KiiUser getCurrentUser() {
        return currentUser;
    }

    public String getID() {
        // Null when the fields hold no userID, as for a Builder's user before register.
        return fields.optString("userID", null);
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** kiicloud://users/&lt;user id&gt; */
    public Uri toUri() {
        return Uri.parse("kiicloud://users/" + getID());
    }

    /** The user's own bucket of that name. */
    public KiiBucket bucket(String name) {
        return new KiiBucket(this, name);
    }

    public static Builder builderWithName(String name) {
        return new Builder(name);
    }

    /** A new user, not yet registered. */
    public static class Builder {
        private final JSONObject fields = new JSONObject();

        Builder(String name) {
            KiiUser.put(fields, "loginName", name);
        }

        public Builder withEmail(String email) {
            KiiUser.put(fields, "email", email);
            return this;
        }

        public KiiUser build() {
            // Hands over the builder's own fields, not a copy, so later withEmail calls still
            // change the built user.
            return new KiiUser(fields);
        }
    }

    // ---- async: the task calls the blocking form on the executor; the result is the task id

    public static int logIn(KiiUserCallBack callback, String username, String password) {
        return execute(new KiiUserTask(KiiUserTask.TaskType.LOGIN, null, callback, username, password));
    }

    public static int loginWithToken(KiiUserCallBack callback, String token) {
        return execute(new KiiUserTask(KiiUserTask.TaskType.LOGIN_WITH_TOKEN, null, callback, token));
    }

    public int register(KiiUserCallBack callback, String password) {
        return execute(new KiiUserTask(KiiUserTask.TaskType.REGISTER, this, callback, password));
    }

    private static int execute(KiiUserTask task) {
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    // ---- blocking

    public static KiiUser logIn(String username, String password) throws IOException, AppException {
        return signIn(json("username", username, "password", password));
    }

    /** Logs in with the phone number set by changePhone, as a local number of the given country. */
    public static KiiUser logInWithLocalPhone(String phone, String password, String country)
            throws IOException, AppException {
        return signIn(json("phone", phone, "country", country, "password", password));
    }

    public static KiiUser loginWithToken(String token) throws IOException, AppException {
        // The token is passed explicitly because no current user holds it yet.
        KiiUser user = new KiiUser(Kii.request("GET", "users/me", null, token));
        user.accessToken = token;
        // Only after users/me answered, so a refused token leaves the previous current user in
        // place.
        currentUser = user;
        return user;
    }

    private static KiiUser signIn(JSONObject credentials) throws IOException, AppException {
        // The token from the login request is then checked by loading users/me with it.
        return loginWithToken(Kii.request("POST", "oauth2/token", credentials, null).optString("access_token"));
    }

    /** Creates the user in the cloud and logs it in. */
    public void register(String password) throws IOException, AppException {
        // Copied so the password never lands in the user's own fields.
        JSONObject body = copy(fields);
        put(body, "password", password);
        JSONObject answer = Kii.request("POST", "users", body, null);
        // Taken out of the answer so the token is not kept among the fields that update sends
        // back.
        accessToken = (String) answer.remove("access_token");
        fields = answer;
        // Reached only when the request succeeded; on failure the current user stays as it was.
        currentUser = this;
    }

    public void changePassword(String newPassword, String oldPassword) throws IOException, AppException {
        Kii.request("PUT", path() + "/password",
                json("newPassword", newPassword, "oldPassword", oldPassword), null);
    }

    /** Saves the user's fields. */
    public void update() throws IOException, AppException {
        // Sends all fields and replaces them with the server's answer.
        fields = Kii.request("PUT", path(), fields, null);
    }

    public void delete() throws IOException, AppException {
        Kii.request("DELETE", path(), null, null);
        // Read once so the check and the clearing see the same user.
        KiiUser user = currentUser;
        // Matched by userID, since the current user may be a different instance of the same
        // account.
        if (user != null && user.getID().equals(getID())) {
            currentUser = null;
        }
    }

    /** Reads the user's fields again from the cloud. */
    public void refresh() throws IOException, AppException {
        // Replaces all fields; the access token is left as it was.
        fields = Kii.request("GET", path(), null, null);
    }

    /** Asks the cloud to mail a password reset to the user with this e-mail address. */
    public static void resetPassword(String email) throws IOException, AppException {
        Kii.request("POST", "password-resets", json("email", email), null);
    }

    /** Confirms the phone number with the code the cloud sent to it. */
    public void verifyPhone(String code) throws IOException, AppException {
        Kii.request("POST", path() + "/phone-verification", json("code", code), null);
    }

    /** Sets the current user's phone number; it stays unverified until verifyPhone. */
    public static void changePhone(String phone) throws IOException, AppException {
        change("phone", phone);
    }

    /** Sets the current user's e-mail address; it stays unverified until confirmed. */
    public static void changeEmail(String email) throws IOException, AppException {
        change("email", email);
    }

    private static void change(String field, String value) throws IOException, AppException {
        // Always the users/me path, whichever KiiUser is at hand.
        Kii.request("PUT", "users/me/" + field, json(field, value), null);
        KiiUser user = currentUser;
        // The local copy changes only after the server accepted the change; with no current user,
        // nothing local changes.
        if (user != null) {
            put(user.fields, field, value);
        }
    }

    public static void requestResendPhoneVerificationCode() throws IOException, AppException {
        Kii.request("POST", "users/me/phone-verification/resend", null, null);
    }

    public static void requestResendEmailVerification() throws IOException, AppException {
        Kii.request("POST", "users/me/email-verification/resend", null, null);
    }

    public List<KiiGroup> memberOfGroups() throws IOException, AppException {
        return groups("member");
    }

    public List<KiiGroup> ownerOfGroups() throws IOException, AppException {
        return groups("owner");
    }

    private List<KiiGroup> groups(String role) throws IOException, AppException {
        // The id is encoded as a query value.
        JSONArray array = Kii.request("GET", "groups?" + role + "=" + Uri.encode(getID()), null, null)
                .optJSONArray("groups");
        List<KiiGroup> groups = new ArrayList<KiiGroup>();
        // An answer without a groups array gives an empty list, not null.
        for (int i = 0; array != null && i < array.length(); i++) {
            groups.add(new KiiGroup(array.optJSONObject(i)));
        }
        return groups;
    }

    public static KiiUser findUserByUserName(String name) throws IOException, AppException {
        return find("loginName", name);
    }

    public static KiiUser findUserByPhone(String phone) throws IOException, AppException {
        return find("phone", phone);
    }

    public static KiiUser findUserByEmail(String email) throws IOException, AppException {
        return find("email", email);
    }

    private static KiiUser find(String field, String value) throws IOException, AppException {
        // The whole answer becomes the found user's fields.
        return new KiiUser(Kii.request("GET", "users?" + field + "=" + Uri.encode(value), null, null));
    }

    private String path() {
        // Encoded so the id stays one path segment.
        return "users/" + Uri.encode(getID());
    }

    /**
     * Keys and values alternate, e.g. json("a", "1", "b", "2") gives {"a":"1","b":"2"}; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // A null value removes the key instead of storing null, so that field is left out of
            // the body.
            json.put(key, value);
        } catch (JSONException e) {
            // Turned unchecked so callers need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            // Going through the text form gives an independent deep copy, so edits to it leave the
            // original alone.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

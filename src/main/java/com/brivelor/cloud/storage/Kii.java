package com.brivelor.cloud.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.CountingFileEntity;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.engine._HttpProgressCallback;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.social.KiiSocialConnect;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's cloud: its id, key and site. Every storage call goes to
 * &lt;site URL&gt;apps/&lt;app id&gt;/... through KiiCloudEngine.
 */
public class Kii {

    /**
     * Where the app's cloud lives. Each site's base URL is the manifest meta-data
     * "com.brivelor.cloud.site.&lt;NAME&gt;", read when Kii is initialized.
     */
    public enum Site {
        /**
         * The constant's name forms the meta-data key, so renaming it changes the key that is
         * looked up.
         */
        CN
    }

    /**
     * Set by initialize and null until then; both newRequest overloads check baseUrl for this.
     */
    private static String appId;
    private static String appKey;
    private static String baseUrl;

    /**
     * May be called again, e.g. by each screen that uses the cloud; the signed-in user stays.
     */
    public static void initialize(String appId, String appKey, Site site) {
        String key = "com.brivelor.cloud.site." + site.name();
        String url;
        try {
            // The current Application is reached by reflection, so initialize needs no Context.
            // Any failure here becomes an IllegalStateException.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data bundle at all is treated like a missing key.
            url = meta == null ? null : meta.getString(key);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the manifest meta-data " + key, e);
        }
        if (url == null) {
            throw new IllegalStateException("The manifest has no meta-data " + key);
        }
        // The fields are set only once a URL is found, so a failed call leaves the earlier setting
        // in place.
        Kii.appId = appId;
        Kii.appKey = appKey;
        Kii.baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /** An app-scope bucket. */
    public static KiiBucket bucket(String name) {
        // A null user marks an app-scope bucket; see KiiBucket.path.
        return new KiiBucket(null, name);
    }

    /** Social sign-in with the given network. */
    public static KiiSocialConnect socialConnect(KiiSocialConnect.SocialNetwork network) {
        return new KiiSocialConnect(network);
    }

    /** A file bucket of the app. */
    public static KiiFileBucket fileBucket(String name) {
        return new KiiFileBucket(name);
    }

    /** A group of that name, made in the cloud by its save(). */
    public static KiiGroup group(String name) {
        try {
            // A JSONException would mean a bad key or value; it is rethrown unchecked.
            return new KiiGroup(new JSONObject().put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A push topic of the app. */
    public static KiiTopic topic(String name) {
        return new KiiTopic(name);
    }

    /** An entry point of the app's server code. */
    public static KiiServerCodeEntry serverCodeEntry(String name) {
        return new KiiServerCodeEntry(name);
    }

    /**
     * Points a request at a path of the app's cloud, with the app's headers and the signed-in
     * user's token; for calls that send or take raw bytes (resumable transfers).
     */
    public static <T extends HttpRequestBase> T newRequest(T req, String path) {
        // Refuses use before initialize; concatenating null fields would otherwise build a "null"
        // URL.
        if (baseUrl == null) {
            throw new IllegalStateException("Kii is not initialized");
        }
        // URI.create throws IllegalArgumentException on characters a URI can't hold, so callers
        // encode their segments.
        req.setURI(URI.create(baseUrl + "apps/" + appId + "/" + path));
        req.setHeader("x-kii-appid", appId);
        req.setHeader("x-kii-appkey", appKey);
        // Always uses the signed-in user's token. The other overload can take a different token.
        KiiCloudEngine.setAuthBearer(req);
        return req;
    }

    /**
     * Sends one request to the app's cloud and returns the JSON answer, null when there is none.
     * The access token is the given one, or the signed-in user's when it is null. Public for the
     * SDK's other packages (abtesting).
     */
    public static JSONObject request(String method, String path, JSONObject body, String token)
            throws IOException, AppException {
        HttpRequestBase req = newRequest(method, path, token);
        // A body needs a POST or PUT request. With GET or DELETE, the cast throws
        // ClassCastException.
        if (body != null) {
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json");
            ((HttpEntityEnclosingRequestBase) req).setEntity(entity);
        }
        ApiResponse res = KiiCloudEngine.httpRequest(req);
        try {
            // An absent or empty answer body returns null rather than an empty object.
            return res.body == null || res.body.length() == 0 ? null : new JSONObject(res.body);
        } catch (JSONException e) {
            // An answer that is not JSON becomes an IOException carrying the raw body.
            throw new IOException("Not a JSON answer: " + res.body, e);
        }
    }

    /** A request to &lt;site URL&gt;apps/&lt;app id&gt;/path with the app's headers and the token. */
    static HttpRequestBase newRequest(String method, String path, String token) {
        if (baseUrl == null) {
            throw new IllegalStateException("Kii is not initialized");
        }
        String url = baseUrl + "apps/" + appId + "/" + path;
        // Any method other than GET, DELETE or PUT, including null, becomes a POST.
        HttpRequestBase req = "GET".equals(method) ? new HttpGet(url)
                : "DELETE".equals(method) ? new HttpDelete(url)
                : "PUT".equals(method) ? new HttpPut(url) : new HttpPost(url);
        req.setHeader("x-kii-appid", appId);
        req.setHeader("x-kii-appkey", appKey);
        // An explicit token takes the place of the signed-in user's.
        if (token != null) {
            req.setHeader("Authorization", "Bearer " + token);
        } else {
            KiiCloudEngine.setAuthBearer(req);
        }
        return req;
    }

    /** Puts the file as the body of the object or file at path, reporting to progress (may be null). */
    static void putBody(String path, File file, String contentType, _HttpProgressCallback progress)
            throws IOException, AppException {
        // The body goes to <path>/body. With no token given, the signed-in user's is sent.
        HttpPut put = (HttpPut) newRequest("PUT", path + "/body", null);
        put.setEntity(new CountingFileEntity(file, contentType, progress));
        KiiCloudEngine.httpRequest(put);
    }
}

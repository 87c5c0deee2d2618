package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the cloud back end of the SDK (com.brivelor.cloud.storage), which can't be had:
 * users, access tokens, groups, the objects of app and user buckets and the files of file buckets
 * (with bodies, published URLs, ACLs and trash), push topics, subscriptions and installations,
 * server code endpoints (one plain stand-in, "echo") and A/B test experiments, kept in memory for
 * each app id. Paths are this project's own, under /cloud/apps/{appId}/ (the manifest meta-data
 * com.brivelor.cloud.site.CN points here). Errors answer {"errorCode": ..., "message": ...} as
 * KiiCloudEngine reads them. Each new app starts with one product, the app's own package, in its
 * "products" bucket. Further routes are added with route().
 */
public final class CloudServer implements HttpHandler {

    public static final String PATH = "/cloud/";

    /** One app's data. */
    static final class App {
        final Map<String, JSONObject> users = new LinkedHashMap<>();
        final Map<String, String> tokens = new HashMap<>();
        final Map<String, JSONObject> groups = new LinkedHashMap<>();
        /** by bucket path ("buckets/b", "users/u/buckets/b" or "filebuckets/b"), then by object or file id */
        final Map<String, Map<String, JSONObject>> buckets = new HashMap<>();
        /** bodies of objects and files, by bucket path/id: {bytes, content type} */
        final Map<String, Object[]> bodies = new HashMap<>();
        /** published bodies, by token: {bucket path/id, expiry in ms or 0} */
        final Map<String, Object[]> published = new HashMap<>();
        /** granted "subject action" ACL entries, by bucket path/id */
        final Map<String, Set<String>> acls = new HashMap<>();
        /** by name: owner and the messages sent to it */
        final Map<String, JSONObject> topics = new HashMap<>();
        /** subscribed user ids, by bucket or topic path */
        final Map<String, Set<String>> subscriptions = new HashMap<>();
        /** push installations: the user id, by registration id */
        final Map<String, String> installations = new HashMap<>();
        final Map<String, JSONObject> experiments = new HashMap<>();
        /** resumable uploads into bodies, by upload id */
        final Map<String, ObjectBodies.Upload> uploads = new HashMap<>();
    }

    /** One request: its app, the path's groups, query parameters, JSON body and token's user. */
    static final class Call {
        HttpExchange x;
        App app;
        String appId;
        Matcher path;
        final Map<String, String> params = new HashMap<>();
        JSONObject body;
        JSONObject user;
        int status = 200;
        JSONObject answer;
        /** the request's bytes and content type; an answer of bytes instead of JSON */
        byte[] raw, bytes;
        String type;

        /** The token's user, who must be the user of the path's group i ("me" or an id) when i > 0. */
        JSONObject self(int i) throws Refusal, JSONException {
            if (user == null) throw new Refusal(401, "UNAUTHORIZED", "No valid access token");
            String id = i > 0 ? path.group(i) : "me";
            if (!id.equals("me") && !id.equals(user.getString("userID"))) {
                throw new Refusal(403, "WRONG_USER", "Not your own");
            }
            return user;
        }
    }

    /** An error answer. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Route {
        void handle(Call c) throws Exception;
    }

    private static final List<Object[]> ROUTES = new ArrayList<>();
    private static final Map<String, App> APPS = new HashMap<>();
    private static final Random RANDOM = new Random();
    static final String BUCKET = "((?:users/[^/]+/)?(?:file)?buckets/[^/]+)";
    static final String ITEM = BUCKET + "/(?:objects|files)/([^/]+)";
    /** bucket or topic path of a push subscription */
    private static final String SUBJECT = "((?:users/[^/]+/)?(?:buckets|topics)/[^/]+)/subscription";
    /** the app's server code: a plain stand-in, by endpoint name */
    private static final Map<String, Route> ENDPOINTS = new HashMap<>();
    /** user fields that PUT users/{id} leaves alone */
    private static final List<String> FIXED = List.of("userID", "loginName", "email", "phone",
            "emailVerified", "phoneVerified", "password", "phoneCode");

    /** Adds a route: method and a regex over the path after apps/{appId}/, query string apart. */
    static void route(String method, String regex, Route route) {
        ROUTES.add(new Object[] {method, Pattern.compile(regex), route});
    }

    static {
        route("POST", "users", CloudServer::register);
        route("POST", "oauth2/token", CloudServer::token);
        route("GET", "users", c -> {
            c.self(0);
            for (String field : new String[] {"loginName", "email", "phone"}) {
                JSONObject u = find(c.app, field, c.params.get(field));
                if (u != null) c.answer = view(u);
            }
            if (c.answer == null) throw new Refusal(404, "USER_NOT_FOUND", "No such user");
        });
        route("GET", "users/([^/]+)", c -> {
            String id = c.self(0).getString("userID");
            JSONObject u = c.app.users.get(c.path.group(1).equals("me") ? id : c.path.group(1));
            if (u == null) throw new Refusal(404, "USER_NOT_FOUND", "No such user");
            c.answer = view(u);
        });
        route("PUT", "users/([^/]+)", c -> {
            JSONObject u = c.self(1);
            for (Iterator<String> k = c.body.keys(); k.hasNext();) {
                String key = k.next();
                if (!FIXED.contains(key)) u.put(key, c.body.get(key));
            }
            c.answer = view(u);
        });
        route("DELETE", "users/([^/]+)", c -> {
            String id = c.self(1).getString("userID");
            c.app.users.remove(id);
            c.app.tokens.values().removeIf(id::equals);
            c.app.buckets.keySet().removeIf(b -> b.startsWith("users/" + id + "/"));
            c.status = 204;
        });
        route("PUT", "users/([^/]+)/password", c -> {
            JSONObject u = c.self(1);
            if (!u.getString("password").equals(c.body.optString("oldPassword"))) {
                throw new Refusal(400, "INVALID_GRANT", "Wrong password");
            }
            u.put("password", required(c.body, "newPassword"));
            c.status = 204;
        });
        route("PUT", "users/([^/]+)/(email|phone)", c -> {
            JSONObject u = c.self(1);
            String field = c.path.group(2), value = required(c.body, field);
            if (find(c.app, field, value) != null) throw new Refusal(409, "USER_ALREADY_EXISTS", field + " is taken");
            u.put(field, value).put(field + "Verified", false);
            if (field.equals("phone")) u.put("phoneCode", code());
            c.status = 204;
        });
        route("POST", "users/([^/]+)/phone-verification", c -> {
            JSONObject u = c.self(1);
            if (!c.body.optString("code").equals(u.optString("phoneCode", null))) {
                throw new Refusal(400, "INVALID_VERIFICATION_CODE", "Wrong code");
            }
            u.put("phoneVerified", true).remove("phoneCode");
            c.status = 204;
        });
        route("POST", "users/([^/]+)/(email|phone)-verification/resend", c -> {
            JSONObject u = c.self(1);
            String field = c.path.group(2);
            if (!u.has(field)) throw new Refusal(400, "INVALID_INPUT_DATA", "No " + field + " to verify");
            if (u.optBoolean(field + "Verified")) throw new Refusal(409, "ALREADY_VERIFIED", field + " is verified");
            if (field.equals("phone")) u.put("phoneCode", code());
            c.status = 204;
        });
        route("POST", "password-resets", c -> {
            JSONObject u = find(c.app, "email", required(c.body, "email"));
            if (u == null) throw new Refusal(404, "USER_NOT_FOUND", "No such user");
            u.put("passwordResetRequested", true);
            c.status = 204;
        });
        route("POST", "groups", c -> {
            String id = UUID.randomUUID().toString(), owner = c.self(0).getString("userID");
            JSONArray members = c.body.optJSONArray("members");
            c.app.groups.put(id, new JSONObject().put("groupID", id).put("name", required(c.body, "name"))
                    .put("owner", owner).put("members", (members == null ? new JSONArray() : members).put(owner)));
            c.status = 201;
            c.answer = new JSONObject().put("groupID", id);
        });
        route("GET", "groups", c -> {
            c.self(0);
            JSONArray list = new JSONArray();
            for (JSONObject g : c.app.groups.values()) {
                JSONArray members = g.getJSONArray("members");
                boolean in = g.getString("owner").equals(c.params.get("owner"));
                for (int i = 0; i < members.length(); i++) {
                    in |= members.getString(i).equals(c.params.get("member"));
                }
                if (in) list.put(g);
            }
            c.answer = new JSONObject().put("groups", list);
        });
        route("POST", BUCKET + "/(?:objects|files)", c -> {
            Map<String, JSONObject> b = bucket(c);
            if (b == null) c.app.buckets.put(c.path.group(1), b = new LinkedHashMap<>());
            String id = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            b.put(id, c.body.put("_id", id).put("_created", now).put("_modified", now));
            c.status = 201;
            c.answer = new JSONObject().put("_id", id).put("_created", now).put("_modified", now);
        });
        route("PUT", ITEM, c -> store(c, false));
        route("POST", ITEM, c -> store(c, true));
        route("POST", BUCKET + "/(query|count)", c -> {
            Map<String, JSONObject> b = bucket(c);
            JSONObject clause = c.body.getJSONObject("clause");
            JSONArray found = new JSONArray();
            for (JSONObject o : b == null ? List.<JSONObject>of() : b.values()) {
                if ((clause.getString("type").equals("all")
                        || clause.get("value").equals(o.opt(clause.getString("field"))))
                        && o.optBoolean("_trashed") == c.body.optBoolean("trashed")) {
                    found.put(o);
                }
            }
            c.answer = c.path.group(2).equals("count") ? new JSONObject().put("count", found.length())
                    : new JSONObject().put("results", found);
        });
        route("DELETE", BUCKET, c -> {
            Map<String, JSONObject> b = bucket(c);
            if (b == null) throw new Refusal(404, "BUCKET_NOT_FOUND", "No such bucket");
            String trashed = c.params.get("trashed"), path = c.path.group(1);
            // a file bucket deletes the files in the trash, or the others; the bucket goes when empty
            if (trashed != null) b.values().removeIf(o -> o.optBoolean("_trashed") == Boolean.parseBoolean(trashed));
            if (trashed == null || b.isEmpty()) c.app.buckets.remove(path);
            c.app.bodies.keySet().removeIf(k -> k.startsWith(path + "/")
                    && (!b.containsKey(k.substring(path.length() + 1)) || !c.app.buckets.containsKey(path)));
            c.status = 204;
        });
        route("GET", ITEM, c -> c.answer = record(c));
        route("DELETE", ITEM, c -> {
            record(c);
            bucket(c).remove(c.path.group(2));
            c.app.bodies.remove(key(c));
            c.status = 204;
        });
        for (boolean trash : new boolean[] {true, false}) {
            route(trash ? "POST" : "DELETE", ITEM + "/trash", c -> {
                record(c).put("_trashed", trash);
                c.answer = new JSONObject().put("_trashed", trash);
            });
        }
        route("PUT", ITEM + "/body", c -> {
            record(c);
            c.app.bodies.put(key(c), new Object[] {c.raw, c.type == null ? "application/octet-stream" : c.type});
            c.status = 204;
        });
        route("DELETE", ITEM + "/body", c -> {
            body(c);
            c.app.bodies.remove(key(c));
            c.status = 204;
        });
        route("POST", ITEM + "/body/publish", c -> {
            body(c);
            String token = UUID.randomUUID().toString();
            c.app.published.put(token, new Object[] {key(c), c.body.optLong("expiresAt")});
            c.answer = new JSONObject().put("url", LocalServer.BASE + PATH + "apps/" + c.appId + "/published/" + token);
        });
        route("GET", "published/([^/]+)", c -> {
            Object[] p = c.app.published.get(c.path.group(1));
            Object[] body = p == null ? null : c.app.bodies.get(p[0]);
            if (body == null || (Long) p[1] != 0 && (Long) p[1] < System.currentTimeMillis()) {
                throw new Refusal(404, "PUBLISHED_BODY_NOT_FOUND", "Not published, or no more");
            }
            c.type = (String) body[1];
            c.bytes = (byte[]) body[0];
        });
        route("GET", ITEM + "/acl", c -> {
            c.self(0);
            record(c);
            JSONArray entries = new JSONArray();
            for (String e : c.app.acls.getOrDefault(key(c), Set.of())) {
                entries.put(new JSONObject().put("subject", e.split(" ")[0]).put("action", e.split(" ")[1]));
            }
            c.answer = new JSONObject().put("entries", entries);
        });
        route("PUT", ITEM + "/acl", c -> {
            c.self(0);
            record(c);
            Set<String> acl = c.app.acls.computeIfAbsent(key(c), k -> new HashSet<>());
            JSONArray entries = c.body.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                String entry = required(e, "subject") + " " + required(e, "action");
                if (e.getBoolean("grant")) acl.add(entry);
                else acl.remove(entry);
            }
            c.status = 204;
        });
        route("GET", "groups/([^/]+)", c -> c.answer = group(c, false));
        route("GET", "groups/([^/]+)/members", c -> {
            JSONArray ids = group(c, false).getJSONArray("members"), members = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = c.app.users.get(ids.getString(i));
                if (u != null) members.put(view(u));
            }
            c.answer = new JSONObject().put("members", members);
        });
        route("PUT", "groups/([^/]+)/name", c -> {
            group(c, true).put("name", required(c.body, "name"));
            c.status = 204;
        });
        route("DELETE", "groups/([^/]+)", c -> {
            group(c, true);
            c.app.groups.remove(c.path.group(1));
            c.status = 204;
        });
        route("PUT", "topics/([^/]+)", c -> {
            String owner = c.self(0).getString("userID");
            if (c.app.topics.containsKey(c.path.group(1))) throw new Refusal(409, "TOPIC_ALREADY_EXISTS", "The topic exists");
            c.app.topics.put(c.path.group(1), new JSONObject().put("owner", owner).put("messages", new JSONArray()));
            c.status = 204;
        });
        route("DELETE", "topics/([^/]+)", c -> {
            if (!topic(c).getString("owner").equals(c.user.getString("userID"))) {
                throw new Refusal(403, "WRONG_USER", "Not your topic");
            }
            c.app.topics.remove(c.path.group(1));
            c.app.subscriptions.remove("topics/" + c.path.group(1));
            c.status = 204;
        });
        route("POST", "topics/([^/]+)/messages", c -> {
            String id = UUID.randomUUID().toString();
            topic(c).getJSONArray("messages").put(c.body.put("pushMessageID", id));
            c.status = 201;
            c.answer = new JSONObject().put("pushMessageID", id);
        });
        route("PUT", SUBJECT, c -> {
            if (!subscribers(c).add(c.user.getString("userID"))) throw new Refusal(409, "ALREADY_SUBSCRIBED", "Subscribed already");
            c.status = 204;
        });
        route("DELETE", SUBJECT, c -> {
            if (!subscribers(c).remove(c.user.getString("userID"))) throw new Refusal(404, "NOT_SUBSCRIBED", "Not subscribed");
            c.status = 204;
        });
        route("GET", SUBJECT, c -> c.answer = new JSONObject().put("subscribed", subscribers(c).contains(c.user.getString("userID"))));
        route("POST", "installations", c -> {
            c.app.installations.put(required(c.body, "deviceID"), c.self(0).getString("userID"));
            c.status = 201;
        });
        route("DELETE", "installations/([^/]+)", c -> {
            String user = c.app.installations.get(c.path.group(1));
            if (user == null) throw new Refusal(404, "INSTALLATION_NOT_FOUND", "No such installation");
            if (!user.equals(c.self(0).getString("userID"))) throw new Refusal(403, "WRONG_USER", "Not your installation");
            c.app.installations.remove(c.path.group(1));
            c.status = 204;
        });
        route("POST", "server-code/([^/]+)", c -> {
            Route endpoint = ENDPOINTS.get(c.path.group(1));
            if (endpoint == null) throw new Refusal(404, "ENDPOINT_NOT_FOUND", "No such endpoint");
            endpoint.handle(c);
        });
        // "echo" answers its arguments and who called it
        ENDPOINTS.put("echo", c -> c.answer = new JSONObject().put("returnedValue",
                c.body.put("caller", c.user == null ? JSONObject.NULL : c.user.get("userID"))));
        // the developer console's part: experiments are stored as sent
        route("POST", "experiments", c -> {
            String id = UUID.randomUUID().toString();
            c.app.experiments.put(id, c.body.put("_id", id));
            c.status = 201;
            c.answer = new JSONObject().put("_id", id);
        });
        route("GET", "experiments/([^/]+)", c -> {
            c.answer = c.app.experiments.get(c.path.group(1));
            if (c.answer == null) throw new Refusal(404, "EXPERIMENT_NOT_FOUND", "No such experiment");
        });
        ObjectBodies.addRoutes();
    }

    /**
     * Stores the fields sent for the path's object or file: replaces its fields, or with merge adds
     * to them. With overwrite=false, only if nobody saved it since the client read it.
     */
    private static void store(Call c, boolean merge) throws Exception {
        JSONObject old = record(c);
        if ("false".equals(c.params.get("overwrite")) && old.optLong("_modified") != c.body.optLong("_modified")) {
            throw new Refusal(409, "OBJECT_VERSION_IS_STALE", "Saved by someone else since read");
        }
        JSONObject o = merge ? old : c.body.put("_created", old.get("_created"));
        for (Iterator<String> k = c.body.keys(); merge && k.hasNext();) {
            String key = k.next();
            o.put(key, c.body.get(key));
        }
        long now = Math.max(System.currentTimeMillis(), old.optLong("_modified") + 1);
        bucket(c).put(c.path.group(2), o.put("_id", c.path.group(2)).put("_modified", now));
        c.answer = new JSONObject().put("_modified", now);
    }

    /** The path's object or file. */
    static JSONObject record(Call c) throws Exception {
        Map<String, JSONObject> b = bucket(c);
        JSONObject o = b == null ? null : b.get(c.path.group(2));
        if (o == null) throw new Refusal(404, "OBJECT_NOT_FOUND", "No such object");
        return o;
    }

    /** The body of the path's object or file. */
    static Object[] body(Call c) throws Exception {
        record(c);
        Object[] body = c.app.bodies.get(key(c));
        if (body == null) throw new Refusal(404, "OBJECT_BODY_NOT_FOUND", "No body");
        return body;
    }

    static String key(Call c) {
        return c.path.group(1) + "/" + c.path.group(2);
    }

    /** The path's group, for its members, or only its owner when owner. */
    private static JSONObject group(Call c, boolean owner) throws Exception {
        String me = c.self(0).getString("userID");
        JSONObject g = c.app.groups.get(c.path.group(1));
        if (g == null) throw new Refusal(404, "GROUP_NOT_FOUND", "No such group");
        boolean member = false;
        for (int i = 0; i < g.getJSONArray("members").length(); i++) {
            member |= g.getJSONArray("members").getString(i).equals(me);
        }
        if (!me.equals(g.getString("owner")) && (owner || !member)) throw new Refusal(403, "WRONG_USER", "Not your group");
        return g;
    }

    /** The path's topic, for a signed-in user. */
    private static JSONObject topic(Call c) throws Exception {
        c.self(0);
        JSONObject t = c.app.topics.get(c.path.group(1));
        if (t == null) throw new Refusal(404, "TOPIC_NOT_FOUND", "No such topic");
        return t;
    }

    /** Who subscribed to the path's bucket or topic; the signed-in user asks, of a user bucket its own. */
    private static Set<String> subscribers(Call c) throws Exception {
        String path = c.path.group(1);
        c.self(0);
        if (path.startsWith("topics/") && !c.app.topics.containsKey(path.substring("topics/".length()))) {
            throw new Refusal(404, "TOPIC_NOT_FOUND", "No such topic");
        }
        if (path.startsWith("users/")) bucket(c);
        return c.app.subscriptions.computeIfAbsent(path, k -> new HashSet<>());
    }

    private static void register(Call c) throws Exception {
        String name = c.body.optString("loginName").trim(), email = c.body.optString("email", null);
        if (name.isEmpty()) throw new Refusal(400, "INVALID_INPUT_DATA", "The user name is empty");
        required(c.body, "password");
        if (find(c.app, "loginName", name) != null || find(c.app, "email", email) != null) {
            throw new Refusal(409, "USER_ALREADY_EXISTS", "The user exists");
        }
        String id = UUID.randomUUID().toString();
        JSONObject u = new JSONObject(c.body.toString()).put("userID", id).put("loginName", name);
        if (email != null) u.put("emailVerified", false);
        c.app.users.put(id, u);
        c.status = 201;
        c.answer = view(u).put("access_token", token(c.app, id));
    }

    /** Logs in by user name, or by the phone number set on the user. */
    private static void token(Call c) throws Exception {
        String name = c.body.optString("username", null);
        JSONObject u = name != null ? find(c.app, "loginName", name) : find(c.app, "phone", c.body.optString("phone"));
        if (u == null || !u.getString("password").equals(c.body.optString("password"))) {
            throw new Refusal(400, "INVALID_GRANT", "Wrong user name or password");
        }
        c.answer = new JSONObject().put("access_token", token(c.app, u.getString("userID")));
    }

    private static String token(App app, String userId) {
        String token = UUID.randomUUID().toString();
        app.tokens.put(token, userId);
        return token;
    }

    /** A phone verification code; the stand-in sends no SMS. */
    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static JSONObject find(App app, String field, String value) {
        for (JSONObject u : app.users.values()) {
            if (value != null && value.equals(u.optString(field, null))) return u;
        }
        return null;
    }

    /** A user as others see it: without password and verification code. */
    private static JSONObject view(JSONObject u) throws JSONException {
        JSONObject v = new JSONObject(u.toString());
        v.remove("password");
        v.remove("phoneCode");
        return v;
    }

    private static String required(JSONObject body, String key) throws Refusal {
        String v = body.optString(key);
        if (v.isEmpty()) throw new Refusal(400, "INVALID_INPUT_DATA", key + " is missing");
        return v;
    }

    /**
     * The bucket of the path's group 1, null if it has no objects; a user's bucket only for its user,
     * a file bucket for a signed-in user.
     */
    static Map<String, JSONObject> bucket(Call c) throws Refusal, JSONException {
        String path = c.path.group(1);
        if (path.startsWith("users/") || path.startsWith("filebuckets/")) c.self(0);
        if (path.startsWith("users/") && !path.startsWith("users/" + c.user.getString("userID") + "/")) {
            throw new Refusal(403, "WRONG_USER", "Not your bucket");
        }
        return c.app.buckets.get(path);
    }

    private static App app(String id) throws JSONException {
        App app = APPS.get(id);
        if (app == null) {
            APPS.put(id, app = new App());
            Map<String, JSONObject> products = new LinkedHashMap<>();
            products.put("1", new JSONObject().put("_id", "1").put("product_id", "pt.jalsavo.jitt")
                    .put("title", "JiTT").put("body", "The whole city guide: tours, audio guide and route planner")
                    .put("price", 2.99));
            app.buckets.put("buckets/products", products);
        }
        return app;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Call c = new Call();
        c.x = x;
        String path = x.getRequestURI().getPath().substring(PATH.length());
        String text;
        try {
            Matcher a = Pattern.compile("apps/([^/]+)/(.*)").matcher(path);
            if (!a.matches()) throw new Refusal(404, "APP_NOT_FOUND", "No app in " + path);
            c.appId = a.group(1);
            String query = x.getRequestURI().getRawQuery();
            for (String p : query == null ? new String[0] : query.split("&")) {
                String[] kv = p.split("=", 2);
                c.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(in);
            c.raw = in.toByteArray();
            c.type = x.getRequestHeaders().getFirst("Content-Type");
            c.body = in.size() == 0 || a.group(2).endsWith("/body") || "application/octet-stream".equals(c.type) ? new JSONObject()
                    : new JSONObject(in.toString(StandardCharsets.UTF_8));
            Route route = null;
            for (Object[] r : ROUTES) {
                Matcher m = ((Pattern) r[1]).matcher(a.group(2));
                if (r[0].equals(x.getRequestMethod()) && m.matches()) {
                    c.path = m;
                    route = (Route) r[2];
                    break;
                }
            }
            if (route == null) throw new Refusal(404, "NOT_FOUND", x.getRequestMethod() + " " + path);
            synchronized (APPS) {
                c.app = app(a.group(1));
                String auth = x.getRequestHeaders().getFirst("Authorization");
                String userId = auth == null ? null : c.app.tokens.get(auth.replaceFirst("^Bearer ", ""));
                c.user = userId == null ? null : c.app.users.get(userId);
                route.handle(c);
            }
            text = c.answer == null ? "" : c.answer.toString();
        } catch (Refusal r) {
            c.status = r.status;
            text = error(r.code, r.getMessage());
        } catch (JSONException e) {
            c.status = 400;
            text = error("INVALID_INPUT_DATA", e.getMessage());
        } catch (Exception e) {
            c.status = 500;
            text = error("INTERNAL_SERVER_ERROR", String.valueOf(e));
        }
        byte[] out = c.bytes != null ? c.bytes : text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", c.bytes != null ? c.type : "application/json");
        x.sendResponseHeaders(c.status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private static String error(String code, String message) {
        return "{\"errorCode\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
    }
}

package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
 * users, access tokens, groups and the objects of app and user buckets, kept in memory for each
 * app id. Paths are this project's own, under /cloud/apps/{appId}/ (the manifest meta-data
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
        /** by bucket path ("buckets/b" or "users/u/buckets/b"), then by object id */
        final Map<String, Map<String, JSONObject>> buckets = new HashMap<>();
        /** object bodies by object path ("buckets/b/objects/id"), and uploads into them by id */
        final Map<String, ObjectBodies.Body> bodies = new HashMap<>();
        final Map<String, ObjectBodies.Upload> uploads = new HashMap<>();
    }

    /** One request: its app, the path's groups, query parameters, JSON body and token's user. */
    static final class Call {
        HttpExchange x;
        App app;
        Matcher path;
        final Map<String, String> params = new HashMap<>();
        JSONObject body;
        /** the request's bytes; the answer's bytes instead of a JSON answer */
        byte[] raw, bytes;
        JSONObject user;
        int status = 200;
        JSONObject answer;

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
    static final String BUCKET = "((?:users/[^/]+/)?buckets/[^/]+)";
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
        route("POST", BUCKET + "/objects", c -> {
            Map<String, JSONObject> b = bucket(c);
            if (b == null) c.app.buckets.put(c.path.group(1), b = new LinkedHashMap<>());
            String id = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            b.put(id, c.body.put("_id", id).put("_created", now).put("_modified", now));
            c.status = 201;
            c.answer = new JSONObject().put("_id", id).put("_created", now).put("_modified", now);
        });
        route("PUT", BUCKET + "/objects/([^/]+)", c -> {
            Map<String, JSONObject> b = bucket(c);
            JSONObject old = b == null ? null : b.get(c.path.group(2));
            if (old == null) throw new Refusal(404, "OBJECT_NOT_FOUND", "No such object");
            long now = System.currentTimeMillis();
            b.put(c.path.group(2), c.body.put("_id", c.path.group(2)).put("_created", old.get("_created"))
                    .put("_modified", now));
            c.answer = new JSONObject().put("_modified", now);
        });
        route("POST", BUCKET + "/(query|count)", c -> {
            Map<String, JSONObject> b = bucket(c);
            JSONObject clause = c.body.getJSONObject("clause");
            JSONArray found = new JSONArray();
            for (JSONObject o : b == null ? List.<JSONObject>of() : b.values()) {
                if (clause.getString("type").equals("all")
                        || clause.get("value").equals(o.opt(clause.getString("field")))) {
                    found.put(o);
                }
            }
            c.answer = c.path.group(2).equals("count") ? new JSONObject().put("count", found.length())
                    : new JSONObject().put("results", found);
        });
        route("DELETE", BUCKET, c -> {
            if (bucket(c) == null) throw new Refusal(404, "BUCKET_NOT_FOUND", "No such bucket");
            c.app.buckets.remove(c.path.group(1));
            c.status = 204;
        });
        ObjectBodies.addRoutes();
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

    /** The bucket of the path's group 1, null if it has no objects; a user's bucket only for its user. */
    static Map<String, JSONObject> bucket(Call c) throws Refusal, JSONException {
        String path = c.path.group(1);
        if (path.startsWith("users/")) c.self(0);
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
            String query = x.getRequestURI().getRawQuery();
            for (String p : query == null ? new String[0] : query.split("&")) {
                String[] kv = p.split("=", 2);
                c.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(in);
            c.raw = in.toByteArray();
            boolean bytes = "application/octet-stream".equals(x.getRequestHeaders().getFirst("Content-Type"));
            c.body = in.size() == 0 || bytes ? new JSONObject() : new JSONObject(in.toString(StandardCharsets.UTF_8));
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
        byte[] out = c.bytes != null && c.status < 300 ? c.bytes : text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", out == c.bytes ? "application/octet-stream" : "application/json");
        x.sendResponseHeaders(c.status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private static String error(String code, String message) {
        return "{\"errorCode\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
    }
}

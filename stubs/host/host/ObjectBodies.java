package host;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

import host.CloudServer.Call;
import host.CloudServer.Refusal;

/**
 * Stand-in for the cloud back end's object bodies (part of CloudServer): the bytes of an object
 * kept in memory with an ETag, read whole or by Range (HEAD tells length and ETag), and
 * resumable uploads that take the body in chunks and replace it on commit. Paths, under
 * apps/{appId}/: {object}/body, {object}/body/uploads[/{id}[/commit]], {object} being
 * [users/{id}/]buckets/{name}/objects/{id}.
 */
final class ObjectBodies {

    /** A committed body. */
    static final class Body {
        final byte[] data;
        final String etag = "\"" + UUID.randomUUID() + "\"";

        Body(byte[] data) {
            this.data = data;
        }
    }

    /** An upload: the object it is for, the client's file hash and the bytes received so far. */
    static final class Upload {
        final String object, hash;
        byte[] data = new byte[0];

        Upload(String object, String hash) {
            this.object = object;
            this.hash = hash;
        }
    }

    private static final String BODY = CloudServer.BUCKET + "/objects/([^/]+)/body";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-\\d+/\\d+");

    private ObjectBodies() {
    }

    static void addRoutes() {
        CloudServer.route("HEAD", BODY, c -> {
            Body b = body(c);
            c.x.getResponseHeaders().set("ETag", b.etag);
            c.x.getResponseHeaders().set("Content-Length", Integer.toString(b.data.length));
        });
        CloudServer.route("GET", BODY, c -> {
            Body b = body(c);
            Headers h = c.x.getRequestHeaders();
            String ifMatch = h.getFirst("If-Match");
            if (ifMatch != null && !ifMatch.equals(b.etag)) throw new Refusal(412, "PRECONDITION_FAILED", "The body has changed");
            c.x.getResponseHeaders().set("ETag", b.etag);
            c.bytes = b.data;
            String range = h.getFirst("Range");
            if (range == null) return;
            Matcher m = RANGE.matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= b.data.length) {
                throw new Refusal(416, "RANGE_NOT_SATISFIABLE", "Not in the body: " + range);
            }
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? b.data.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), b.data.length - 1);
            c.bytes = Arrays.copyOfRange(b.data, from, to + 1);
            c.status = 206;
            c.x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.data.length);
        });
        CloudServer.route("POST", BODY + "/uploads", c -> {
            String id = UUID.randomUUID().toString();
            c.app.uploads.put(id, new Upload(object(c), c.body.getString("hash")));
            c.status = 201;
            c.answer = new JSONObject().put("uploadID", id);
        });
        // a chunk may start anywhere up to the bytes received: a chunk sent again replaces the rest
        CloudServer.route("PUT", BODY + "/uploads/([^/]+)", c -> {
            Upload u = upload(c);
            Matcher m = CONTENT_RANGE.matcher(String.valueOf(c.x.getRequestHeaders().getFirst("Content-Range")));
            if (!m.matches()) throw new Refusal(400, "INVALID_INPUT_DATA", "No Content-Range");
            if (Long.parseLong(m.group(1)) > u.data.length) throw new Refusal(416, "RANGE_NOT_SATISFIABLE", "Bytes are missing before the chunk");
            int from = Integer.parseInt(m.group(1));
            u.data = Arrays.copyOf(u.data, from + c.raw.length);
            System.arraycopy(c.raw, 0, u.data, from, c.raw.length);
            c.answer = new JSONObject().put("completed", u.data.length);
        });
        CloudServer.route("GET", BODY + "/uploads/([^/]+)", c -> {
            Upload u = upload(c);
            c.x.getResponseHeaders().set("ETag", "\"" + u.hash + "\"");
            c.answer = new JSONObject().put("completed", u.data.length);
        });
        CloudServer.route("POST", BODY + "/uploads/([^/]+)/commit", c -> {
            Upload u = upload(c);
            c.app.uploads.remove(c.path.group(3));
            c.app.bodies.put(u.object, new Body(u.data));
            c.status = 204;
        });
    }

    /** The path of the object the path's groups 1 and 2 name; it must exist. */
    private static String object(Call c) throws Exception {
        Map<String, JSONObject> b = CloudServer.bucket(c);
        if (b == null || !b.containsKey(c.path.group(2))) throw new Refusal(404, "OBJECT_NOT_FOUND", "No such object");
        return c.path.group(1) + "/objects/" + c.path.group(2);
    }

    private static Body body(Call c) throws Exception {
        Body b = c.app.bodies.get(object(c));
        if (b == null) throw new Refusal(404, "OBJECT_BODY_NOT_FOUND", "The object has no body");
        return b;
    }

    private static Upload upload(Call c) throws Exception {
        Upload u = c.app.uploads.get(c.path.group(3));
        if (u == null || !u.object.equals(object(c))) throw new Refusal(404, "UPLOAD_NOT_FOUND", "No such upload");
        return u;
    }
}

package host;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

import host.CloudServer.Call;
import host.CloudServer.Refusal;

/**
 * Stand-in for the cloud back end's object and file bodies (part of CloudServer, which keeps them):
 * a body read whole or by Range with an ETag of its bytes (HEAD tells length and ETag), and
 * resumable uploads that take the body in chunks and replace it on commit. Paths, under
 * apps/{appId}/: {item}/body, {item}/body/uploads[/{id}[/commit]], {item} being
 * [users/{id}/][file]buckets/{name}/(objects|files)/{id}.
 */
final class ObjectBodies {

    /** An upload: the object it is for, the client's file hash and the bytes received so far. */
    static final class Upload {
        final String object, hash;
        byte[] data = new byte[0];

        Upload(String object, String hash) {
            this.object = object;
            this.hash = hash;
        }
    }

    private static final String BODY = CloudServer.ITEM + "/body";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-\\d+/\\d+");

    private ObjectBodies() {
    }

    static void addRoutes() {
        CloudServer.route("HEAD", BODY, c -> {
            byte[] data = (byte[]) CloudServer.body(c)[0];
            c.x.getResponseHeaders().set("ETag", etag(data));
            c.x.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
        });
        CloudServer.route("GET", BODY, c -> {
            Object[] body = CloudServer.body(c);
            byte[] data = (byte[]) body[0];
            Headers h = c.x.getRequestHeaders();
            String ifMatch = h.getFirst("If-Match");
            if (ifMatch != null && !ifMatch.equals(etag(data))) throw new Refusal(412, "PRECONDITION_FAILED", "The body has changed");
            c.x.getResponseHeaders().set("ETag", etag(data));
            c.type = (String) body[1];
            c.bytes = data;
            String range = h.getFirst("Range");
            if (range == null) return;
            Matcher m = RANGE.matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= data.length) {
                throw new Refusal(416, "RANGE_NOT_SATISFIABLE", "Not in the body: " + range);
            }
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
            c.bytes = Arrays.copyOfRange(data, from, to + 1);
            c.status = 206;
            c.x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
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
            c.app.bodies.put(u.object, new Object[] {u.data, "application/octet-stream"});
            c.status = 204;
        });
    }

    /** The key of the object or file the path's groups 1 and 2 name; it must exist. */
    private static String object(Call c) throws Exception {
        CloudServer.record(c);
        return CloudServer.key(c);
    }

    /** A body's ETag: a digest of its bytes, so it changes with them. */
    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    private static Upload upload(Call c) throws Exception {
        Upload u = c.app.uploads.get(c.path.group(3));
        if (u == null || !u.object.equals(object(c))) throw new Refusal(404, "UPLOAD_NOT_FOUND", "No such upload");
        return u;
    }
}

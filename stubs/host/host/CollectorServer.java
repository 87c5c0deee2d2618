package host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the analytics collector's server (com.brivelor.cloud.collector: Cloud posts events,
 * Setting fetches its config), under /collector/apps/<appId>/. POST to events or unverified-events
 * keeps the event, or each event of an array, in memory; GET there answers the events kept. PUT to
 * config keeps a JSON document; GET there serves it (404 until one is put).
 */
final class CollectorServer implements HttpHandler {

    private final Map<String, JSONArray> events = new HashMap<>();
    private final Map<String, String> configs = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = null;
        synchronized (this) {
            try {
                if (path.endsWith("/config")) {
                    if (method.equals("PUT")) {
                        configs.put(path, new JSONObject(body).toString());
                        status = 204;
                    } else if ((answer = configs.get(path)) == null) {
                        status = 404;
                    }
                } else if (path.endsWith("events")) {
                    JSONArray kept = events.computeIfAbsent(path, p -> new JSONArray());
                    if (method.equals("POST")) {
                        JSONArray sent = body.trim().startsWith("[") ? new JSONArray(body)
                                : new JSONArray().put(new JSONObject(body));
                        for (int i = 0; i < sent.length(); i++) kept.put(sent.getJSONObject(i));
                        status = 201;
                    } else {
                        answer = kept.toString();
                    }
                } else {
                    status = 404;
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }
}

package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the server the expansion files are downloaded from (under /download/ on the local
 * server): it serves the sample main file as the build writes it and the sample patch file. While
 * unavailable (a test's own call) it drops each connection unanswered, as a host that is down.
 */
public class DownloadServer implements HttpHandler {

    public static final String PATH = "/download/";

    /** The sample patch file (an MBTiles database) under its expansion-file name. */
    public static final File PATCH_OBB = new File("src/main/obb/patch.mbtiles");
    public static final String PATCH_NAME = "patch.1.pt.jalsavo.jitt.obb";

    private static volatile boolean available = true;

    public static void setAvailable(boolean on) {
        available = on;
    }

    private static File file(String name) {
        if (name.equals(DeviceHost.MAIN_OBB.getName())) return DeviceHost.MAIN_OBB;
        if (name.equals(PATCH_NAME)) return PATCH_OBB;
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!available) {
            exchange.close();
            return;
        }
        File file = file(exchange.getRequestURI().getPath().substring(PATH.length()));
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}

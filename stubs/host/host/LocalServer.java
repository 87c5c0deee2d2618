package host;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the servers the app talks to, which can't be had here: one small in-memory HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver). Each area's handler is registered below under
 * its own path. The app's settings (string resources, manifest meta-data) point at
 * http://127.0.0.1:18080/. The start class and the tests start it; it stops with the JVM.
 */
public final class LocalServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;

    private LocalServer() {
    }

    /** Starts the server once per JVM; a second Robolectric sandbox finds it already running. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create();
        try {
            s.bind(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        // handlers, one line an area:
        s.createContext("/agenda", new FeedServer());
        s.createContext("/collector/", new CollectorServer());
        s.createContext(CloudServer.PATH, new CloudServer());
        s.createContext(DownloadServer.PATH, new DownloadServer());
        s.start();
        server = s;
    }
}

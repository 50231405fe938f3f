/*
 * Serves byte bodies from memory over HTTP on the loopback address. A request path found in moved
 * gets a 302 to its target, one in files gets 200 with its bytes, and any other gets 404. Both
 * maps are concurrent because tests fill them while server threads read them.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/** Serves feeds, pictures and redirects on this machine for the MIDlet and FeedServ to fetch. */
class Web {

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> moved = new ConcurrentHashMap<>();
    final HttpServer server;

    Web() throws Exception {
        // Port 0 picks a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // moved is checked first, so a path in both maps redirects.
            if (moved.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", moved.get(path));
                // -1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        // Returns the full URL so callers can put it straight into feed XML.
        return url(path);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}

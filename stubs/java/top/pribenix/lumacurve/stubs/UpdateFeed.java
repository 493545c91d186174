/*
 * Stand-in for the project's update server: an HTTP feed on localhost that publishes the latest
 * release (version, notes, download address) and the thanks list as update.json, the document
 * MainActivity.checkUpdate reads. The app finds it through the UI store's "update_feed" setting.
 * Run: UpdateFeed <port> <version> <notes> [thanks.json]; port 0 picks a free one.
 */
package top.pribenix.lumacurve.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public final class UpdateFeed {
    final HttpServer server;

    UpdateFeed(HttpServer server) {
        this.server = server;
    }

    /** The feed address to store in the app's "update_feed" setting. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static UpdateFeed start(int port, String version, String notes, String thanksFile) throws Exception {
        JSONObject release = new JSONObject().put("version", version).put("notes", notes);
        if (thanksFile != null) release.put("thanks", new JSONObject(new String(Files.readAllBytes(Paths.get(thanksFile)), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (path.equals("/update.json")) {
                // The download address names this feed's own host, as a real release page would.
                String base = "http://localhost:" + server.getAddress().getPort();
                try {
                    body = new JSONObject(release.toString()).put("url", base + "/LumaCurve-" + version + ".apk")
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception error) {
                    throw new IOException(error);
                }
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return new UpdateFeed(server);
    }

    public static void main(String[] args) throws Exception {
        UpdateFeed feed = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("update feed at " + feed.address());
    }
}

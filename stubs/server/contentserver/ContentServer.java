/*
 * Stand-in for the app's content server (the ad list and the meme files), which can't be had
 * here: a static file server on 127.0.0.1 over the JDK's com.sun.net.httpserver, serving
 * stubs/content. In served JSON the word CONTENT_URL stands for the server's own root. start()
 * points the app at it through the "content.url" system property.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {
    private static final Path ROOT = Paths.get("stubs/content").toAbsolutePath().normalize();
    private static HttpServer server;

    /** Starts the server once and returns its root URL, also set as "content.url". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ContentServer::serve);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("content.url", url);
        return url;
    }

    /** Stops answering; the app's calls to the content server then fail. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty("content.url");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body;
        int status = 200;
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (file.toString().endsWith(".json")) {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace("CONTENT_URL", root).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

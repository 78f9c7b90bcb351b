/*
 * Stand-in for the comment server behind com.quavilor.music.network.CommentRemoteServices, which is
 * not in the first commit and cannot be had. A small HTTP server bound to 127.0.0.1 only: it takes
 * the feedback form POST at /{path}, url-decodes its fields, keeps each message in `messages` (and
 * prints it), and answers 200 with a small JSON body.
 * Start: java stubs/commentserver/CommentServer.java [port]   (default 8089, as config.ApiConfig)
 */
package commentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommentServer {
    public static final int DEFAULT_PORT = 8089;

    /** Every message received, in order: its form fields plus "path" (the part after the first "/"). */
    public static final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "{\"status\":\"error\"}");
                    return;
                }
                Map<String, String> message = new LinkedHashMap<String, String>();
                message.put("path", exchange.getRequestURI().getPath().substring(1));
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    message.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
                messages.add(message);
                System.out.println("comment received: " + message);
                reply(exchange, 200, "{\"status\":\"ok\"}");
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Comment server listening on http://127.0.0.1:" + port + "/");
    }
}

// Stand-in for the Cloud Translation API v2 (see README): an HTTP server on 127.0.0.1 that answers GET
// requests with key, q, source, target and format=text. Its translation is "(target) " followed by q.
package standin.translate;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TranslateApiServer {
    public static final String PATH = "/language/translate/v2";

    private TranslateApiServer() {}

    /** Usage: PORT KEY. The one key it accepts comes from its command line. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("Usage: TranslateApiServer PORT KEY");
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Translation API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Port 0 takes a free one. */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> answer(exchange, key));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A repeated parameter keeps only its last value, so several q give a single
            // translation, unlike the real API, which returns one translation for each q.
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String q = query.get("q"), target = query.get("target");
        int status;
        String body;
        if (!key.equals(query.get("key"))) {
            status = 400;
            body = error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT");
        } else if (q == null || target == null || target.isBlank()) {
            status = 400;
            body = error(400, "Required Text and Target are missing.", "INVALID_ARGUMENT");
        } else {
            status = 200;
            // No detectedSourceLanguage is ever given, even when source is left out, where the
            // real API adds one.
            body = "{\"data\":{\"translations\":[{\"translatedText\":\"" + escape("(" + target + ") " + q) + "\"}]}}";
        }
        System.out.println("[API] " + status + " q=" + q + " source=" + query.get("source") + " target=" + target);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String error(int code, String message, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"status\":\"" + status + "\"}}";
    }

    /** JSON-escapes as the API does: quote, backslash and newline, and <, > and & as unicode escapes. */
    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
    }
}

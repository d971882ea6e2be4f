// Shared helper for the stand-in servers (no server of its own): reading seed JSON, routing a
// request by the path below its context, JSON/byte replies, form and query decoding, random ids.
package standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    interface Route {
        /** path is the request path below the context, e.g. "assets/milestones". */
        void handle(HttpExchange ex, String path) throws Exception;
    }

    /** Adapts a Route: bad JSON gets 400, anything unexpected 500; the exchange is always closed. */
    static HttpHandler handler(Route route) {
        return ex -> {
            try {
                route.handle(ex, ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()));
            } catch (JsonParseException e) {
                reply(ex, 400, error("invalid_json"));
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, error("server_error"));
            } finally {
                ex.close();
            }
        };
    }

    private static void reply(HttpExchange ex, int status, Object body) {
        try { json(ex, status, body); } catch (IOException ignored) { /* headers already sent */ }
    }

    static JsonArray seed(Path dataDir, String file) throws IOException {
        return GSON.fromJson(Files.readString(dataDir.resolve(file)), JsonArray.class);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    /** Decodes "a=1&b=2" (a query string or a form body); null gives an empty map. */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        bytes(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    static void bytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** A reply with no body. */
    static void status(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    /** A fresh unguessable id (24 hex digits), for codes, tokens, keys and signatures. */
    static String random() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private Http() {}
}

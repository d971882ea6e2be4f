// Shared helper of the stand-in servers (serves nothing itself): seed JSON, routing by the path
// below a context, replies, query/form decoding and random ids.
package standins;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.math.BigInteger;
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
        void handle(HttpExchange ex, String path) throws Exception;  // path: below the context, e.g. "me"
    }

    /** Bad JSON in a request gets 400, any other failure 500; the exchange is always closed. */
    static HttpHandler handler(Route route) {
        return ex -> {
            try {
                route.handle(ex, ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()));
            } catch (Exception e) {
                boolean badJson = e instanceof JsonParseException;
                if (!badJson) e.printStackTrace();
                try {
                    send(ex, badJson ? 400 : 500, Map.of("error", badJson ? "invalid_json" : "server_error"));
                } catch (IOException ignored) { // a reply was already under way
                }
            } finally {
                ex.close();
            }
        };
    }

    static JsonArray seed(Path dataDir, String file) throws IOException {
        return GSON.fromJson(Files.readString(dataDir.resolve(file)), JsonArray.class);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    /** Decodes "a=1&b=2", a query string or form body (null: empty). */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** A JSON reply, or no body at all when body is null. */
    static void send(HttpExchange ex, int status, Object body) throws IOException {
        if (body == null) ex.sendResponseHeaders(status, -1);
        else bytes(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    static void bytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** 24 random hex digits, for codes, tokens, upload keys and signatures. */
    static String random() {
        return String.format("%024x", new BigInteger(96, RANDOM));
    }

    /** A string field of a JSON object, or null. */
    static String str(JsonElement e, String key) {
        JsonElement value = e.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Http() {}
}

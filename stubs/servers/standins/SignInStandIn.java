// Stands in for Fundrazr's OAuth 2 sign-in as AppAuth 0.8.1 uses it (authorization code flow):
// GET {fundrazr}oauth/authorize and POST {fundrazr}oauth/token. It also owns the in-process map
// from issued access tokens to seed accounts, which the Fundrazr and backend stand-ins share.
// Plain stand-in: client_id, scope and the PKCE code_verifier are accepted as sent, not checked.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SignInStandIn {
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>(); // id -> seed account, seed order
    private final Map<String, String> codes = new ConcurrentHashMap<>();    // unused code -> account id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // access token -> account id

    SignInStandIn(JsonArray seedAccounts) {
        for (JsonElement e : seedAccounts) accounts.put(Http.str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
    }

    void handle(HttpExchange ex, String path) throws IOException {
        String route = ex.getRequestMethod() + " " + path;
        if (route.equals("GET authorize")) authorize(ex);
        else if (route.equals("POST token")) token(ex);
        else Http.status(ex, 404);
    }

    /** Signs in the login_hint account (by id or email) if known, else the first seed account. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        String redirect = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || redirect == null) {
            Http.json(ex, 400, Http.error("invalid_request"));
            return;
        }
        String account = accounts.keySet().iterator().next();
        for (JsonObject a : accounts.values()) {
            String hint = q.get("login_hint");
            if (hint != null && (hint.equals(Http.str(a, "id")) || hint.equalsIgnoreCase(Http.str(a, "email")))) {
                account = Http.str(a, "id");
            }
        }
        String code = Http.random();
        codes.put(code, account);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), UTF_8) : "");
        ex.getResponseHeaders().set("Location", location);
        Http.status(ex, 302);
    }

    /** Exchanges a known, unused code (each works once) for a bearer token tied to its account. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.params(Http.body(ex));
        if (!"authorization_code".equals(form.get("grant_type"))) {
            Http.json(ex, 400, Http.error("unsupported_grant_type"));
            return;
        }
        String account = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (account == null) {
            Http.json(ex, 400, Http.error("invalid_grant"));
            return;
        }
        String token = Http.random();
        tokens.put(token, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", 3600);
        Http.json(ex, 200, reply);
    }

    /** The account id behind the request's "Authorization: Bearer <token>", or null. */
    String accountOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    JsonObject account(String id) {
        return accounts.get(id);
    }

    Iterable<JsonObject> accounts() {
        return accounts.values();
    }
}

// Stands in for Fundrazr's OAuth 2 sign-in, the authorization code flow as AppAuth 0.8.1 runs it:
// GET {fundrazr}oauth/authorize and POST {fundrazr}oauth/token. It also keeps the in-process map
// of issued access tokens to seed accounts that the Fundrazr and backend stand-ins read.
// No real security: client_id, scope and the PKCE code_verifier are taken as sent.
package standins;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SignInStandIn {
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>(); // id -> seed account, in seed order
    private final Map<String, String> codes = new ConcurrentHashMap<>();    // unused code -> account id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // access token -> account id

    SignInStandIn(JsonArray seedAccounts) {
        for (JsonElement e : seedAccounts) accounts.put(Http.str(e, "id"), e.getAsJsonObject());
    }

    void handle(HttpExchange ex, String path) throws IOException {
        String route = ex.getRequestMethod() + " " + path;
        if (route.equals("GET authorize")) authorize(ex);
        else if (route.equals("POST token")) token(ex);
        else Http.send(ex, 404, null);
    }

    /** Signs in the login_hint account (id or email) when known, else the first seed account. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.params(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri"), hint = q.get("login_hint");
        if (!"code".equals(q.get("response_type")) || redirect == null) {
            Http.send(ex, 400, Map.of("error", "invalid_request"));
            return;
        }
        String account = accounts.keySet().iterator().next();
        for (JsonObject a : accounts.values()) {
            if (hint != null && (hint.equals(Http.str(a, "id")) || hint.equalsIgnoreCase(Http.str(a, "email")))) {
                account = Http.str(a, "id");
            }
        }
        String code = Http.random();
        codes.put(code, account);
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), UTF_8) : ""));
        Http.send(ex, 302, null);
    }

    /** Trades a known code, once, for a bearer token tied to the code's account. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.params(Http.body(ex));
        boolean codeGrant = "authorization_code".equals(form.get("grant_type")) && form.get("code") != null;
        String account = codeGrant ? codes.remove(form.get("code")) : null;
        if (account == null) {
            Http.send(ex, 400, Map.of("error", "invalid_grant"));
        } else {
            String token = Http.random();
            tokens.put(token, account);
            Http.send(ex, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
        }
    }

    /** The account id behind the request's "Authorization: Bearer <token>", or null. */
    String accountOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    JsonObject account(String id) {
        return accounts.get(id);
    }
}

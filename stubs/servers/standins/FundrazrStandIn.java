// Stands in for the Fundrazr REST API (https://api.fundrazr.com/v1/) calls the app makes: GET me,
// GET events/walkthewall-{year}/stats and POST story_updates, worked out from the seed (accounts,
// events with fundraisers and donations) for the account behind the bearer token. No valid token: 401.
package standins;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

final class FundrazrStandIn {
    private final SignInStandIn signIn;
    private final String filesUrl;                                      // backend URL serving account images
    private final Map<String, JsonObject> events = new HashMap<>();     // event id -> seed event
    private final Map<String, String> campaignOwners = new HashMap<>(); // campaign id -> user id
    final List<JsonObject> storyUpdates = new CopyOnWriteArrayList<>(); // accepted updates, oldest first

    FundrazrStandIn(SignInStandIn signIn, JsonArray seedEvents, String filesUrl) {
        this.signIn = signIn;
        this.filesUrl = filesUrl;
        for (JsonElement e : seedEvents) {
            events.put(Http.str(e, "id"), e.getAsJsonObject());
            for (JsonElement f : e.getAsJsonObject().getAsJsonArray("fundraisers")) {
                campaignOwners.put(Http.str(f, "campaign_id"), Http.str(f, "user_id"));
            }
        }
    }

    void handle(HttpExchange ex, String path) throws IOException {
        String account = signIn.accountOf(ex), route = ex.getRequestMethod() + " " + path;
        if (account == null) Http.send(ex, 401, Map.of("error", "invalid_token"));
        else if (route.equals("GET me")) me(ex, signIn.account(account));
        else if (route.matches("GET events/[^/]+/stats")) stats(ex, account, events.get(path.split("/")[1]));
        else if (route.equals("POST story_updates")) storyUpdate(ex, account);
        else Http.send(ex, 404, null);
    }

    private void me(HttpExchange ex, JsonObject account) throws IOException {
        JsonObject me = new JsonObject();
        for (String key : List.of("first_name", "last_name", "registered", "profile_url", "id", "email")) {
            me.add(key, account.get(key));
        }
        me.addProperty("image_url", filesUrl + Http.str(account, "image"));
        Http.send(ex, 200, me);
    }

    /** The event's totals from its donations, with the signed-in account's own fundraisers in it. */
    private void stats(HttpExchange ex, String account, JsonObject event) throws IOException {
        if (event == null) {
            Http.send(ex, 404, Map.of("error", "event_not_found"));
            return;
        }
        Map<String, Double> raised = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        JsonArray donations = event.getAsJsonArray("donations"), fundraisers = event.getAsJsonArray("fundraisers");
        double total = 0;
        for (JsonElement e : donations) {
            String campaign = Http.str(e, "campaign_id");
            double amount = e.getAsJsonObject().get("amount").getAsDouble();
            total += amount;
            raised.merge(campaign, amount, Double::sum);
            counts.merge(campaign, 1, Integer::sum);
        }
        JsonArray mine = new JsonArray();
        for (JsonElement e : fundraisers) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (!account.equals(Http.str(f, "user_id"))) continue;
            f.addProperty("currency", Http.str(event, "currency"));
            f.addProperty("referred_total_raised", raised.getOrDefault(Http.str(f, "campaign_id"), 0.0));
            f.addProperty("referred_contribution_count", counts.getOrDefault(Http.str(f, "campaign_id"), 0));
            mine.add(f);
        }
        Http.send(ex, 200, Map.of("currency", Http.str(event, "currency"), "total_raised", total, "contribution_count",
                donations.size(), "fundraiser_count", fundraisers.size(), "id", Http.str(event, "id"), "fundraisers", mine));
    }

    /** Stores the update when its campaign is one of the signed-in account's own. */
    private void storyUpdate(HttpExchange ex, String account) throws IOException {
        JsonObject update = Http.GSON.fromJson(Http.body(ex), JsonObject.class);
        String owner = update == null ? null : campaignOwners.get(Http.str(update, "campaign_id"));
        if (owner == null) {
            Http.send(ex, 404, Map.of("error", "campaign_not_found"));
        } else if (!owner.equals(account)) {
            Http.send(ex, 403, Map.of("error", "not_your_campaign"));
        } else {
            update.addProperty("id", Http.random());
            update.addProperty("created", Instant.now().toString());
            storyUpdates.add(update);
            Http.send(ex, 201, update);
        }
    }
}

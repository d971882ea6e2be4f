// Stands in for the Fundrazr REST API (https://api.fundrazr.com/v1/) calls the app makes:
// GET me, GET events/walkthewall-{year}/stats and POST story_updates. Answers are worked out from
// the seed (accounts.json, events.json with fundraisers and donations) for the account behind the
// bearer token; a missing or unknown token gets 401 on every call.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class FundrazrStandIn {
    private final SignInStandIn signIn;
    private final String filesUrl; // where the backend stand-in serves account images
    private final Map<String, JsonObject> events = new LinkedHashMap<>();  // event id -> seed event
    private final Map<String, String> campaignOwners = new HashMap<>();    // campaign id -> user id
    final List<JsonObject> storyUpdates = new CopyOnWriteArrayList<>();    // accepted, oldest first

    FundrazrStandIn(SignInStandIn signIn, JsonArray seedEvents, String filesUrl) {
        this.signIn = signIn;
        this.filesUrl = filesUrl;
        for (JsonElement e : seedEvents) {
            JsonObject event = e.getAsJsonObject();
            events.put(Http.str(event, "id"), event);
            for (JsonElement f : event.getAsJsonArray("fundraisers")) {
                campaignOwners.put(Http.str(f.getAsJsonObject(), "campaign_id"), Http.str(f.getAsJsonObject(), "user_id"));
            }
        }
    }

    void handle(HttpExchange ex, String path) throws IOException {
        String account = signIn.accountOf(ex);
        String route = ex.getRequestMethod() + " " + path;
        if (account == null) Http.json(ex, 401, Http.error("invalid_token"));
        else if (route.equals("GET me")) me(ex, account);
        else if (route.matches("GET events/[^/]+/stats")) stats(ex, account, path.split("/")[1]);
        else if (route.equals("POST story_updates")) storyUpdate(ex, account);
        else Http.status(ex, 404);
    }

    private void me(HttpExchange ex, String account) throws IOException {
        JsonObject a = signIn.account(account), me = new JsonObject();
        for (String key : List.of("first_name", "last_name", "registered", "profile_url", "id", "email")) me.add(key, a.get(key));
        me.addProperty("image_url", filesUrl + Http.str(a, "image"));
        Http.json(ex, 200, me);
    }

    /** Event totals from its donations, plus the signed-in account's own fundraisers in it. */
    private void stats(HttpExchange ex, String account, String eventId) throws IOException {
        JsonObject event = events.get(eventId);
        if (event == null) {
            Http.json(ex, 404, Http.error("event_not_found"));
            return;
        }
        Map<String, Double> raised = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        double total = 0;
        JsonArray donations = event.getAsJsonArray("donations");
        for (JsonElement e : donations) {
            String campaign = Http.str(e.getAsJsonObject(), "campaign_id");
            double amount = e.getAsJsonObject().get("amount").getAsDouble();
            total += amount;
            raised.merge(campaign, amount, Double::sum);
            counts.merge(campaign, 1, Integer::sum);
        }
        String currency = Http.str(event, "currency");
        JsonArray fundraisers = event.getAsJsonArray("fundraisers"), mine = new JsonArray();
        for (JsonElement e : fundraisers) {
            if (!account.equals(Http.str(e.getAsJsonObject(), "user_id"))) continue;
            JsonObject f = e.getAsJsonObject().deepCopy();
            String campaign = Http.str(f, "campaign_id");
            f.addProperty("currency", currency);
            f.addProperty("referred_total_raised", raised.getOrDefault(campaign, 0.0));
            f.addProperty("referred_contribution_count", counts.getOrDefault(campaign, 0));
            mine.add(f);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("currency", currency);
        stats.addProperty("total_raised", total);
        stats.addProperty("contribution_count", donations.size());
        stats.addProperty("fundraiser_count", fundraisers.size());
        stats.addProperty("id", eventId);
        stats.add("fundraisers", mine);
        Http.json(ex, 200, stats);
    }

    /** Stores the update if the campaign is one of the signed-in account's own. */
    private void storyUpdate(HttpExchange ex, String account) throws IOException {
        JsonObject update = Http.GSON.fromJson(Http.body(ex), JsonObject.class);
        String owner = update == null ? null : campaignOwners.get(Http.str(update, "campaign_id"));
        if (owner == null) {
            Http.json(ex, 404, Http.error("campaign_not_found"));
        } else if (!owner.equals(account)) {
            Http.json(ex, 403, Http.error("not_your_campaign"));
        } else {
            update.addProperty("id", Http.random());
            update.addProperty("created", Instant.now().toString());
            storyUpdates.add(update);
            Http.json(ex, 201, update);
        }
    }
}

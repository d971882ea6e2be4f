// Stands in for the app's own backend (Config.SERVERURL): assets, walk distances, signed upload links
// and the files behind them; and, over HTTPS, for the S3 pre-signed URLs it hands out. Media the seed
// names is generated into <standins.dir>/files when missing: tiny PNGs and one-second MP4s (jcodec).
package standins;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.*;
import java.time.Year;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.jcodec.api.awt.AWTSequenceEncoder;

final class BackendStandIn {
    /** An account's latest walk; also the body of PUT updateDistance. */
    static final class Walk {
        double distanceWalkedMeters;
        String walkDate;
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4");
    private final SignInStandIn signIn;
    private final Path files;
    private final String baseUrl, uploadUrl;
    private final JsonArray milestones, walkingForMe, photos;
    private final List<String> uploadedPhotos = new CopyOnWriteArrayList<>(); // URLs; they count as this year's
    private final Map<String, String> signed = new ConcurrentHashMap<>();     // unused upload key -> signature
    final Map<String, Walk> walks = new ConcurrentHashMap<>();                // account id -> latest walk

    BackendStandIn(SignInStandIn signIn, Path data, Path files, String baseUrl, String uploadUrl) throws IOException {
        this.signIn = signIn;
        this.files = files;
        this.baseUrl = baseUrl;
        this.uploadUrl = uploadUrl;
        milestones = Http.seed(data, "milestones.json");
        walkingForMe = Http.seed(data, "walkingForMe.json");
        photos = Http.seed(data, "photos.json");
        for (JsonElement e : Http.seed(data, "walkers.json")) {
            walks.put(Http.str(e, "account"), Http.GSON.fromJson(e, Walk.class));
        }
        for (JsonElement e : milestones) generate(Http.str(e, "videoUrl"));
        for (JsonElement e : walkingForMe) generate(Http.str(e, "mediaUrl"));
        for (JsonElement e : photos) generate(Http.str(e, "photoUrl"));
        for (JsonElement e : Http.seed(data, "accounts.json")) generate(Http.str(e, "image"));
    }

    void handle(HttpExchange ex, String path) throws IOException {
        switch (ex.getRequestMethod() + " " + path) {
            case "GET assets/milestones": Http.send(ex, 200, withUrls(milestones, "videoUrl")); break;
            case "GET assets/walkingForMe": Http.send(ex, 200, withUrls(walkingForMe, "mediaUrl")); break;
            case "GET assets/photos/currentYear": photos(ex, 0); break;
            case "GET assets/photos/lastYear": photos(ex, 1); break;
            case "GET assets/photos/sign-request": signRequest(ex, ".jpg"); break;
            case "GET assets/video/sign-request": signRequest(ex, ".mp4"); break;
            case "PUT walkDistance/me/updateDistance": {
                String account = signIn.accountOf(ex);
                Walk walk = account == null ? null : Http.GSON.fromJson(Http.body(ex), Walk.class);
                if (walk != null) walks.put(account, walk);
                Http.send(ex, account == null ? 401 : walk == null ? 400 : 204, null);
                break;
            }
            case "GET walkDistance/currentTotals": {
                double total = walks.values().stream().mapToDouble(w -> w.distanceWalkedMeters).sum();
                Http.send(ex, 200, Map.of("globaldistancemeters", total));
                break;
            }
            default:
                String name = path.startsWith("files/") ? path.substring(6) : "";
                if (ex.getRequestMethod().equals("GET") && name.matches("[\\w-]+\\.\\w+") && Files.isRegularFile(files.resolve(name))) {
                    String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
                    Http.bytes(ex, 200, type, Files.readAllBytes(files.resolve(name)));
                } else {
                    Http.send(ex, 404, null);
                }
        }
    }

    /** Seed photos (each with a "year" or "yearsAgo") of the year yearsAgo back from now; uploads are this year's. */
    private void photos(HttpExchange ex, int yearsAgo) throws IOException {
        int now = Year.now().getValue();
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonElement e : withUrls(photos, "photoUrl")) {
            String year = Http.str(e, "year");
            if ((year != null ? Integer.parseInt(year) : now - Integer.parseInt(Http.str(e, "yearsAgo"))) == now - yearsAgo) {
                out.add(Map.of("photoUrl", Http.str(e, "photoUrl")));
            }
        }
        if (yearsAgo == 0) uploadedPhotos.forEach(url -> out.add(Map.of("photoUrl", url)));
        Http.send(ex, 200, out);
    }

    private void signRequest(HttpExchange ex, String extension) throws IOException {
        String key = Http.random() + extension, signature = Http.random();
        signed.put(key, signature);
        Http.send(ex, 200, Map.of("signedRequest", uploadUrl + key + "?signature=" + signature, "url", baseUrl + "files/" + key));
    }

    /** The HTTPS side: PUT /upload/<key>?signature=... is taken once per link signed above, else 403. */
    void upload(HttpExchange ex, String key) throws IOException {
        String signature = Http.params(ex.getRequestURI().getRawQuery()).get("signature");
        if (!ex.getRequestMethod().equals("PUT") || signature == null || !signed.remove(key, signature)) {
            Http.send(ex, 403, null);
            return;
        }
        Files.write(files.resolve(key), ex.getRequestBody().readAllBytes());
        if (key.endsWith(".jpg")) uploadedPhotos.add(baseUrl + "files/" + key);
        Http.send(ex, 200, null);
    }

    /** Copies of the seed items with the file name in `field` turned into the URL it is served at. */
    private JsonArray withUrls(JsonArray items, String field) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty(field, baseUrl + "files/" + Http.str(item, field));
            out.add(item);
        }
        return out;
    }

    /** If missing: a solid-colour 16x16 PNG, or a 64x64 MP4 of ten such frames at 10 fps. */
    private void generate(String name) throws IOException {
        Path file = files.resolve(name), tmp = files.resolve(name + ".tmp");
        if (Files.exists(file)) return;
        boolean video = name.endsWith(".mp4");
        int size = video ? 64 : 16;
        BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        if (video) {
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(tmp.toFile(), 10);
            for (int i = 0; i < 10; i++) encoder.encodeImage(frame);
            encoder.finish();
        } else {
            ImageIO.write(frame, "png", tmp.toFile());
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}

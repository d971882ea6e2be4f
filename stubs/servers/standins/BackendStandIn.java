// Stands in for the app's own backend (Config.SERVERURL, .../api/v1/): assets (milestone videos,
// walking-for-me items, photos by year), walk distances, signed upload links and the files behind
// them. Also the HTTPS upload target (PUT /upload/<key>?signature=...), playing the part of the S3
// pre-signed URLs the real backend hands out. Media the seed names is generated on first start
// into <standins.dir>/files: tiny PNGs (javax.imageio) and one-second MP4s (jcodec).
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.jcodec.api.awt.AWTSequenceEncoder;

final class BackendStandIn {
    /** One account's latest walk; also the shape of the PUT updateDistance body. */
    static final class Walk {
        double distanceWalkedMeters;
        String walkDate;
    }

    private final SignInStandIn signIn;
    private final Path files;
    private final String baseUrl, uploadUrl;
    private final JsonArray milestones, walkingForMe, photos;
    private final List<String> uploadedPhotos = new CopyOnWriteArrayList<>();  // URLs, count as current year
    private final Map<String, String> signed = new ConcurrentHashMap<>();      // unused upload key -> signature
    final Map<String, Walk> walks = new ConcurrentHashMap<>();                 // account id -> latest walk

    BackendStandIn(SignInStandIn signIn, Path data, Path files, String baseUrl, String uploadUrl) throws IOException {
        this.signIn = signIn;
        this.files = files;
        this.baseUrl = baseUrl;
        this.uploadUrl = uploadUrl;
        milestones = Http.seed(data, "milestones.json");
        walkingForMe = Http.seed(data, "walkingForMe.json");
        photos = Http.seed(data, "photos.json");
        for (JsonElement e : Http.seed(data, "walkers.json")) {
            walks.put(Http.str(e.getAsJsonObject(), "account"), Http.GSON.fromJson(e, Walk.class));
        }
        List<String> media = new ArrayList<>();
        for (JsonElement e : milestones) media.add(Http.str(e.getAsJsonObject(), "video"));
        for (JsonElement e : walkingForMe) media.add(Http.str(e.getAsJsonObject(), "media"));
        for (JsonElement e : photos) media.add(Http.str(e.getAsJsonObject(), "file"));
        for (JsonObject a : signIn.accounts()) media.add(Http.str(a, "image"));
        for (String name : media) if (!Files.exists(files.resolve(name))) generate(files.resolve(name));
    }

    void handle(HttpExchange ex, String path) throws IOException {
        switch (ex.getRequestMethod() + " " + path) {
            case "GET assets/milestones": {
                JsonArray out = new JsonArray();
                for (JsonElement e : milestones) {
                    JsonObject m = new JsonObject();
                    m.add("milestoneStage", e.getAsJsonObject().get("milestoneStage"));
                    m.addProperty("videoUrl", fileUrl(Http.str(e.getAsJsonObject(), "video")));
                    out.add(m);
                }
                Http.json(ex, 200, out);
                break;
            }
            case "GET assets/walkingForMe": {
                JsonArray out = new JsonArray();
                for (JsonElement e : walkingForMe) {
                    JsonObject item = e.getAsJsonObject(), w = new JsonObject();
                    w.add("title", item.get("title"));
                    w.add("text", item.get("text"));
                    w.addProperty("mediaUrl", fileUrl(Http.str(item, "media")));
                    out.add(w);
                }
                Http.json(ex, 200, out);
                break;
            }
            case "GET assets/photos/currentYear": photos(ex, 0); break;
            case "GET assets/photos/lastYear": photos(ex, 1); break;
            case "PUT walkDistance/me/updateDistance": {
                String account = signIn.accountOf(ex);
                if (account == null) {
                    Http.json(ex, 401, Http.error("invalid_token"));
                    return;
                }
                Walk walk = Http.GSON.fromJson(Http.body(ex), Walk.class);
                if (walk == null) {
                    Http.json(ex, 400, Http.error("invalid_json"));
                    return;
                }
                walks.put(account, walk);
                Http.status(ex, 204);
                break;
            }
            case "GET walkDistance/currentTotals": {
                double sum = 0;
                for (Walk w : walks.values()) sum += w.distanceWalkedMeters;
                JsonObject total = new JsonObject();
                total.addProperty("globaldistancemeters", sum);
                Http.json(ex, 200, total);
                break;
            }
            case "GET assets/photos/sign-request": signRequest(ex, ".jpg"); break;
            case "GET assets/video/sign-request": signRequest(ex, ".mp4"); break;
            default:
                if (path.startsWith("files/") && ex.getRequestMethod().equals("GET")) file(ex, path.substring(6));
                else Http.status(ex, 404);
        }
    }

    /** Seed photos of the year `yearsAgo` back from now ("year" explicit or "yearsAgo"), then uploads if current. */
    private void photos(HttpExchange ex, int yearsAgo) throws IOException {
        int year = Year.now().getValue() - yearsAgo;
        List<String> urls = new ArrayList<>();
        for (JsonElement e : photos) {
            JsonObject p = e.getAsJsonObject();
            int photoYear = p.has("year") ? p.get("year").getAsInt() : Year.now().getValue() - p.get("yearsAgo").getAsInt();
            if (photoYear == year) urls.add(fileUrl(Http.str(p, "file")));
        }
        if (yearsAgo == 0) urls.addAll(uploadedPhotos);
        JsonArray out = new JsonArray();
        for (String url : urls) {
            JsonObject photo = new JsonObject();
            photo.addProperty("photoUrl", url);
            out.add(photo);
        }
        Http.json(ex, 200, out);
    }

    private void signRequest(HttpExchange ex, String extension) throws IOException {
        String key = Http.random() + extension, signature = Http.random();
        signed.put(key, signature);
        JsonObject link = new JsonObject();
        link.addProperty("signedRequest", uploadUrl + key + "?signature=" + signature);
        link.addProperty("url", fileUrl(key));
        Http.json(ex, 200, link);
    }

    /** HTTPS side: PUT /upload/<key>?signature=... works once per link this stand-in signed. */
    void upload(HttpExchange ex, String key) throws IOException {
        String signature = Http.query(ex).get("signature");
        if (!ex.getRequestMethod().equals("PUT") || signature == null || !signed.remove(key, signature)) {
            Http.status(ex, 403);
            return;
        }
        Files.write(files.resolve(key), ex.getRequestBody().readAllBytes());
        if (key.endsWith(".jpg")) uploadedPhotos.add(fileUrl(key));
        Http.status(ex, 200);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path file = files.resolve(name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            Http.status(ex, 404);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        Http.bytes(ex, 200, type, Files.readAllBytes(file));
    }

    private String fileUrl(String name) {
        return baseUrl + "files/" + name;
    }

    /** A solid-colour 16x16 PNG, or a 64x64 MP4 of ten such frames at 10 fps; colour from the name. */
    private static void generate(Path file) throws IOException {
        String name = file.getFileName().toString();
        boolean video = name.endsWith(".mp4");
        int size = video ? 64 : 16;
        BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        Path tmp = file.resolveSibling(name + ".tmp");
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

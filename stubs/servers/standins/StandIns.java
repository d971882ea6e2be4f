// Starts loopback stand-ins for the servers the app calls (Robolectric tests, manual runs): Fundrazr
// sign-in (SignInStandIn), Fundrazr API (FundrazrStandIn), app backend + HTTPS uploads (BackendStandIn).
// System properties (defaults): walkthewall.serverUrl (http://127.0.0.1:18080/api/v1/),
// walkthewall.fundrazrUrl (http://127.0.0.1:18080/fundrazr/v1/), standins.httpsPort (18443),
// standins.dir for generated standins.p12 and files/ (target/standins), standins.data (stubs/data).
// HTTPS callers need -Djavax.net.ssl.trustStore=<standins.dir>/standins.p12
// -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12.
package standins;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.management.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final String API = "http://127.0.0.1:18080/api/v1/", FUNDRAZR = "http://127.0.0.1:18080/fundrazr/v1/";
    private static final String STORE = "standins:type=Store";

    /** Starts everything once per JVM: the guard is a system property, as several class loaders may load this class. */
    public static void startOnce() {
        synchronized (System.getProperties()) { // one lock for the whole JVM
            if (System.getProperty("standins.started") != null) return;
            try {
                start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers failed to start", e);
            }
            System.setProperty("standins.started", "true");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("Stand-ins running; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    private static void start() throws Exception {
        URI api = URI.create(System.getProperty("walkthewall.serverUrl", API));
        URI fundrazrBase = URI.create(System.getProperty("walkthewall.fundrazrUrl", FUNDRAZR));
        int httpsPort = Integer.getInteger("standins.httpsPort", 18443);
        Path dir = Paths.get(System.getProperty("standins.dir", "target/standins"));
        Path data = Paths.get(System.getProperty("standins.data", "stubs/data"));
        Files.createDirectories(dir.resolve("files"));
        SSLContext tls = tls(dir.resolve("standins.p12")); // keystore exists before any HTTPS call can be made

        SignInStandIn signIn = new SignInStandIn(Http.seed(data, "accounts.json"));
        FundrazrStandIn fundrazr = new FundrazrStandIn(signIn, Http.seed(data, "events.json"), api + "files/");
        BackendStandIn backend = new BackendStandIn(signIn, data, dir.resolve("files"), api.toString(),
                "https://localhost:" + httpsPort + "/upload/");

        HttpServer backendServer = HttpServer.create(loopback(api.getPort()), 0);
        HttpServer fundrazrServer = fundrazrBase.getPort() == api.getPort() ? backendServer
                : HttpServer.create(loopback(fundrazrBase.getPort()), 0);
        HttpsServer uploads = HttpsServer.create(loopback(httpsPort), 0);
        fundrazrServer.createContext(fundrazrBase.getPath() + "oauth/", Http.handler(signIn::handle));
        fundrazrServer.createContext(fundrazrBase.getPath(), Http.handler(fundrazr::handle));
        backendServer.createContext(api.getPath(), Http.handler(backend::handle));
        uploads.createContext("/upload/", Http.handler(backend::upload));
        uploads.setHttpsConfigurator(new HttpsConfigurator(tls));

        ExecutorService pool = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "standins");
            t.setDaemon(true);
            return t;
        });
        // Started from a daemon thread: the servers' dispatcher threads inherit that and never hold a JVM open.
        Thread starter = new Thread(() -> Stream.of(backendServer, fundrazrServer, uploads).distinct().forEach(server -> {
            server.setExecutor(pool);
            server.start();
        }));
        starter.setDaemon(true);
        starter.start();
        starter.join();

        StoreMBean store = new StoreMBean() {
            public String getStoryUpdates() { return Http.GSON.toJson(fundrazr.storyUpdates); }
            public String getWalks() { return Http.GSON.toJson(backend.walks); }
        };
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(store, StoreMBean.class), new ObjectName(STORE));
    }

    private static InetSocketAddress loopback(int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
    }

    /** TLS for the upload server, from a self-signed keystore that keytool makes when it is missing. */
    private static SSLContext tls(Path p12) throws Exception {
        if (!Files.exists(p12)) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", p12.toString(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not create " + p12);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(p12.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    // Accessors for tests. They read the servers' state as JSON text through the platform MBean
    // server, so they work from any class loader, not only from the one that started the servers.

    public interface StoreMBean {
        String getStoryUpdates();

        String getWalks();
    }

    /** Story updates accepted by POST story_updates, oldest first, as parsed JSON (numbers are Double). */
    public static List<Map<String, Object>> storyUpdates() {
        return Http.GSON.fromJson(attribute("StoryUpdates"), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    /** The account's latest distance in meters (from PUT updateDistance or walkers.json), or null. */
    public static Double distanceOf(String accountId) {
        BackendStandIn.Walk walk = walks().get(accountId);
        return walk == null ? null : walk.distanceWalkedMeters;
    }

    /** The walkDate that came with that distance, or null. */
    public static String walkDateOf(String accountId) {
        BackendStandIn.Walk walk = walks().get(accountId);
        return walk == null ? null : walk.walkDate;
    }

    private static Map<String, BackendStandIn.Walk> walks() {
        return Http.GSON.fromJson(attribute("Walks"), new TypeToken<Map<String, BackendStandIn.Walk>>() {}.getType());
    }

    private static String attribute(String name) {
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(STORE), name);
        } catch (JMException e) {
            throw new IllegalStateException("stand-ins are not running in this JVM", e);
        }
    }

    private StandIns() {}
}

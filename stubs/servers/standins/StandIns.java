// Starts loopback stand-ins for the three servers the app talks to, for Robolectric tests and
// manual runs: Fundrazr sign-in (SignInStandIn), the Fundrazr API (FundrazrStandIn) and the app
// backend with its HTTPS upload target (BackendStandIn). Settings (system properties):
//   walkthewall.serverUrl   backend base   (default http://127.0.0.1:18080/api/v1/)
//   walkthewall.fundrazrUrl Fundrazr base  (default http://127.0.0.1:18080/fundrazr/v1/)
//   standins.httpsPort      upload port    (default 18443)
//   standins.dir            generated files: standins.p12, files/ (default target/standins)
//   standins.data           seed JSON      (default stubs/data)
// Callers of the HTTPS upload trust its certificate with -Djavax.net.ssl.trustStore=<dir>/standins.p12
// -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12.
package standins;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final String STARTED = "standins.started";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Starts everything once per JVM. The guard is a system property and the lock the JVM-wide
     * Properties object, because test frameworks may load this class in several class loaders.
     */
    public static void startOnce() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers failed to start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("Stand-ins running: backend " + System.getProperty("walkthewall.serverUrl", DEFAULT_API)
                + ", Fundrazr " + System.getProperty("walkthewall.fundrazrUrl", DEFAULT_FUNDRAZR)
                + ", uploads https://localhost:" + Integer.getInteger("standins.httpsPort", 18443) + "/upload/");
        Thread.currentThread().join();
    }

    private static final String DEFAULT_API = "http://127.0.0.1:18080/api/v1/";
    private static final String DEFAULT_FUNDRAZR = "http://127.0.0.1:18080/fundrazr/v1/";

    private static void start() throws Exception {
        URI api = URI.create(System.getProperty("walkthewall.serverUrl", DEFAULT_API));
        URI fundrazrBase = URI.create(System.getProperty("walkthewall.fundrazrUrl", DEFAULT_FUNDRAZR));
        int httpsPort = Integer.getInteger("standins.httpsPort", 18443);
        Path dir = Paths.get(System.getProperty("standins.dir", "target/standins"));
        Path data = Paths.get(System.getProperty("standins.data", "stubs/data"));
        Files.createDirectories(dir.resolve("files"));
        SSLContext tls = tls(dir.resolve("standins.p12")); // written before anyone can make an HTTPS call

        SignInStandIn signIn = new SignInStandIn(Http.seed(data, "accounts.json"));
        FundrazrStandIn fundrazr = new FundrazrStandIn(signIn, Http.seed(data, "events.json"), api + "files/");
        BackendStandIn backend = new BackendStandIn(signIn, data, dir.resolve("files"), api.toString(),
                "https://localhost:" + httpsPort + "/upload/");

        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standins");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Map<Integer, HttpServer> servers = new HashMap<>(); // one per port named in the two base URLs
        for (URI base : List.of(api, fundrazrBase)) {
            servers.computeIfAbsent(base.getPort(), port -> {
                try {
                    return HttpServer.create(new InetSocketAddress(loopback, port), 0);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot listen on port " + port, e);
                }
            });
        }
        servers.get(fundrazrBase.getPort()).createContext(fundrazrBase.getPath() + "oauth/", Http.handler(signIn::handle));
        servers.get(fundrazrBase.getPort()).createContext(fundrazrBase.getPath(), Http.handler(fundrazr::handle));
        servers.get(api.getPort()).createContext(api.getPath(), Http.handler(backend::handle));
        HttpsServer uploads = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        uploads.setHttpsConfigurator(new HttpsConfigurator(tls));
        uploads.createContext("/upload/", Http.handler(backend::upload));
        servers.put(httpsPort, uploads);
        for (HttpServer server : servers.values()) {
            server.setExecutor(pool);
            server.start();
        }

        StoreMBean store = new StoreMBean() {
            public String storyUpdates() { return Http.GSON.toJson(fundrazr.storyUpdates); }
            public String walk(String accountId) { return Http.GSON.toJson(backend.walks.get(accountId)); }
        };
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(store, StoreMBean.class), new ObjectName(STORE));
    }

    /** The upload server's TLS context; makes the self-signed keystore with keytool if missing. */
    private static SSLContext tls(Path p12) throws Exception {
        if (!Files.exists(p12)) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed to create " + p12);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    // Test accessors. They go through the platform MBean server, so they see the servers' state
    // even when called from a class loader other than the one that started them.

    /** Read side of the stand-ins' stored state, as JSON text (JDK types only cross class loaders). */
    public interface StoreMBean {
        String storyUpdates();

        String walk(String accountId);
    }

    private static final String STORE = "standins:type=Store";

    /** Story updates accepted by POST story_updates, oldest first, as parsed JSON (numbers are Double). */
    public static List<Map<String, Object>> storyUpdates() {
        return Http.GSON.fromJson(call("storyUpdates"), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    /** The account's latest distance in meters (PUT updateDistance, or walkers.json), or null if none. */
    public static Double distanceOf(String accountId) {
        BackendStandIn.Walk walk = Http.GSON.fromJson(call("walk", accountId), BackendStandIn.Walk.class);
        return walk == null ? null : walk.distanceWalkedMeters;
    }

    /** The walkDate sent with that distance, or null if none. */
    public static String walkDateOf(String accountId) {
        BackendStandIn.Walk walk = Http.GSON.fromJson(call("walk", accountId), BackendStandIn.Walk.class);
        return walk == null ? null : walk.walkDate;
    }

    private static String call(String operation, String... args) {
        String[] signature = new String[args.length];
        Arrays.fill(signature, String.class.getName());
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(STORE), operation, args, signature);
        } catch (JMException e) {
            throw new IllegalStateException("stand-ins not started in this JVM", e);
        }
    }

    private StandIns() {}
}

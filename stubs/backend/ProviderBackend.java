package backend;

// Stand-in for the provider's HTTPS backend (not served here): a local HTTPS server on
// 127.0.0.1 that answers from the files in data/ (routes.properties maps request paths to files)
// and keeps every request it gets, with its body, in `requests`. start() also writes the
// remote-config sample with this server's address filled in and names it in "remoteconfig.file".
// The JVM trusts its certificate only after trustThisServer(), which runs and tests call.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ProviderBackend {
    static final Path DIR = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
    static final char[] PASSWORD = "backend".toCharArray();

    /** Each request as "METHOD path?query" and, when it has one, " body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The remote-config file written for this server. */
    public final Path configFile;
    public final int port;
    private final HttpsServer server;
    private final Properties routes = new Properties();

    private ProviderBackend() throws Exception {
        try (InputStream in = Files.newInputStream(DIR.resolve("data/routes.properties"))) {
            routes.load(in);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        server.createContext("/", this::answer);
        server.start();
        port = server.getAddress().getPort();
        configFile = Files.createTempFile("remote-config", ".json");
        configFile.toFile().deleteOnExit();
        String config = new String(Files.readAllBytes(DIR.resolve("remote-config.json")), StandardCharsets.UTF_8);
        Files.write(configFile, config.replace("{backend}", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", configFile.toString());
    }

    public static ProviderBackend start() throws Exception {
        return new ProviderBackend();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("remoteconfig.file");
    }

    /** Makes HttpsURLConnection trust this server's certificate (runs and tests only). */
    public static void trustThisServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(false).getSocketFactory());
    }

    private static SSLContext sslContext(boolean serverSide) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve("backend.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (serverSide) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            context.init(kmf.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            context.init(null, tmf.getTrustManagers(), null);
        }
        return context;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body));

        boolean post = exchange.getRequestMethod().equals("POST");
        byte[] answer = (post ? "OK" : "Not found").getBytes(StandardCharsets.UTF_8);
        int status = post ? 200 : 404;
        String file = routes.getProperty(path);
        if (file != null) {
            boolean base64 = file.startsWith("base64:");
            Path data = DIR.resolve("data").resolve(file.replace("base64:", "").replace("{proto}", parameter(query, "proto")));
            if (Files.isRegularFile(data)) {
                answer = Files.readAllBytes(data);
                if (base64) {
                    answer = Base64.getEncoder().encode(new String(answer, StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8));
                }
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }
}

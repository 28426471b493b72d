/*
 * Stand-in for the platform's two servers, which can't be had here: the content server of
 * MediastreamPlayerConfig.Environment (http://develop.vendor.example, https://vendor.example) and
 * the metrics receiver that MediastreamPlayerCollector posts to. It serves HTTP on port 80 and
 * HTTPS on port 443 of this machine; the JVM reaches it under the code's own host names through
 * -Djdk.net.hosts.file=stubs/hosts and trusts its self-signed certificate (target/stub.p12, made by
 * the build) through -Djavax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformStub {

    private static final String METRICS_PATH = "/inbound/v1/event/register/";
    private static final File CONTENT = new File("stubs/content");
    private static PlatformStub instance;

    /** Every batch the metrics receiver got, as posted, oldest first. */
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();

    private PlatformStub() {
    }

    /** Starts both servers once for this JVM and returns them. */
    public static synchronized PlatformStub start() throws Exception {
        if (instance == null) {
            PlatformStub stub = new PlatformStub();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", stub::handle);
            http.start();

            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", stub::handle);
            https.start();
            instance = stub;
        }
        return instance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(METRICS_PATH)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject batch = new JSONObject(body);
                System.out.println("metrics stand-in received from " + exchange.getRequestHeaders().getFirst("Host") + ": " + body);
                batches.add(batch);
                JSONObject answer = new JSONObject().put("received", batch.getJSONArray("data").length());
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Content lies under stubs/content at the path MediastreamPlayer builds: /type/id.format.
            File file = new File(CONTENT, path);
            if ("GET".equals(exchange.getRequestMethod()) && !path.contains("..") && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

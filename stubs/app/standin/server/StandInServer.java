// Stand-in for the servers the module calls (lyrics services, the web API, spclient and the
// image CDN): one HTTPS server on port 443 of the address the names in stubs/hosts point to
// (-Djdk.net.hosts.file; 127.0.0.1), answering each host name with the handler registered for it.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer {
    public static final String HOSTS_FILE = System.getProperty("jdk.net.hosts.file", "stubs/hosts");

    /**
     * One server for the JVM: each Robolectric sandbox (one per SDK and graphics mode) loads this
     * class anew, so the server and its handler table live in the system properties, and the
     * handlers of the sandbox that called last answer.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> HANDLERS = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("standin.server.handlers", k -> new ConcurrentHashMap<String, HttpHandler>());
    private static final String OWNER = "standin.server.owner";
    /** This sandbox's handlers, once registered. */
    private static Map<String, HttpHandler> own;

    private StandInServer() {
    }

    /** Starts the server once and makes this sandbox's handlers answer. Call before the first TLS connection. */
    public static synchronized void ensureStarted() {
        if (System.getProperties().get(OWNER) == StandInServer.class) return;
        try {
            if (own == null) {
                if (System.getProperties().get("standin.server") == null) start();
                LyricsStandIn.register();
                ImageCdnStandIn.register();
                WebApiStandIn.register();
                own = new HashMap<>(HANDLERS);
            }
            HANDLERS.putAll(own);
            System.getProperties().put(OWNER, StandInServer.class);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static void start() throws Exception {
        HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName("stand-in servers");
        String address = "127.0.0.1";
        for (String line : Files.readAllLines(Paths.get(HOSTS_FILE))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && !parts[0].startsWith("#")) address = parts[0];
            for (int i = 1; i < parts.length && !parts[0].startsWith("#"); i++) cert.addSubjectAlternativeName(parts[i]);
        }
        HeldCertificate held = cert.build();
        trust(held);
        // The first provider's TLS (Conscrypt under Robolectric): the JDK's own fails there, as
        // its named groups then get Conscrypt's EC parameters.
        SSLContext serverTls = new HandshakeCertificates.Builder().heldCertificate(held).build().sslContext();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        s.createContext("/", StandInServer::dispatch);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        System.getProperties().put("standin.server", s);
    }

    /** Answers requests whose Host header names this host (no port). */
    public static void register(String host, HttpHandler handler) {
        HANDLERS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /**
     * The JVM's trust store becomes one holding only this certificate. Both OkHttp (its platform
     * trust manager) and HttpsURLConnection (the default SSLContext), under Robolectric's Conscrypt
     * too, read javax.net.ssl.trustStore when they first make their trust manager, so this runs
     * before any client is built.
     */
    private static void trust(HeldCertificate held) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in", held.certificate());
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Each real service has its own address. Here one server picks the handler from the Host
     * header, and a host with no handler gets 404.
     */
    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler handler = host == null ? null : HANDLERS.get(host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT));
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer; a 204 or 304 goes without a body. */
    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = code == 204 || code == 304;
        exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
        if (!empty) exchange.getResponseBody().write(bytes);
    }

    /** The decoded query parameters (first value of each). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}

/*
 * Stands in for https://m17-project.github.io, the M17 project's host-list site: an HTTPS server on
 * 127.0.0.1 that serves /hostfiles/M17Hosts.txt (the DVRef reflector list M17Directory.refresh
 * fetches) and /hostfiles/M17Hosts.json (the dashboard map M17Dashboards.refresh fetches), and
 * the HTML pages put in pages, built at each request (StandIns puts the ReflectorServer's
 * dashboard at /index.php, the page StationDashboard names for XLX271 and XLX339); any other path
 * gets 404. stubs/hosts points the site's name at 127.0.0.1, and the key is the one the
 * pom generates with keytool (alias stub, password changeit, SAN m17-project.github.io), which the
 * test JVM also trusts through -Djavax.net.ssl.trustStore. The served lists differ from the bundled
 * assets, so a refresh that replaced the cache shows. Tests may change files before fetching.
 * Run alone: java -cp target/test-classes de.calnenia.ptt.stubs.HttpsServer [keystore] [port]
 */
package de.calnenia.ptt.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsServer implements AutoCloseable {
    public static final String HOSTS = "# M17 reflector list · data: DVRef (dvref.com), CC BY 4.0\n"
            + "M17-M17 127.0.0.1 17000\nM17-ONE reflector-one.example 17000\nM17-TWO reflector-two.example 17001\n";
    public static final String DASHBOARDS = "{\"reflectors\":["
            + "{\"designator\":\"M17-ONE\",\"url\":\"https://reflector-one.example/dashboard/\"},"
            + "{\"designator\":\"M17-TWO\",\"url\":\"https://reflector-two.example/dashboard/\"}]}";

    /** Body by request path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** HTML page by request path, built at each request. */
    public final Map<String, Supplier<String>> pages = new ConcurrentHashMap<>();
    private final com.sun.net.httpserver.HttpsServer server;

    public HttpsServer(int port, String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        files.put("/hostfiles/M17Hosts.txt", HOSTS.getBytes(StandardCharsets.UTF_8));
        files.put("/hostfiles/M17Hosts.json", DASHBOARDS.getBytes(StandardCharsets.UTF_8));
        server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Supplier<String> page = pages.get(path);
            byte[] body = page != null ? page.get().getBytes(StandardCharsets.UTF_8) : files.get(path);
            if (page != null) exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            if (body == null) exchange.sendResponseHeaders(404, -1);
            else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/stubs.jks";
        HttpsServer server = new HttpsServer(args.length > 1 ? Integer.parseInt(args[1]) : 443, keystore);
        System.out.println("HTTPS host-list stand-in on 127.0.0.1:" + server.port());
    }
}

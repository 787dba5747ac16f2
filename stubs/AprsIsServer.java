/*
 * Stands in for the APRS-IS server euro.aprs2.net:14580 (stubs/hosts points the name at 127.0.0.1).
 * Speaks the APRS-IS client protocol on loopback TCP: a "#" greeting, then the client's
 * "user CALL pass N vers ..." line, answered "# logresp CALL verified, server STANDIN" when N is the
 * APRS-IS passcode of CALL (the public hash of the callsign without SSID) and "unverified" otherwise.
 * Lines a verified client sends after that (status ">" and position "!" packets) are recorded.
 * drop() cuts the open connections, as a server restart would.
 * Run: java -cp <test-classes> de.calnenia.ptt.stubs.AprsIsServer [port]   (default 14580)
 */
package de.calnenia.ptt.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AprsIsServer implements AutoCloseable {
    private static final Pattern LOGIN = Pattern.compile("^user\\s+(\\S+)\\s+pass\\s+(-?\\d+)(?:\\s.*)?$", Pattern.CASE_INSENSITIVE);
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final List<String> packets = new CopyOnWriteArrayList<>();
    private volatile boolean print;

    private AprsIsServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::accept, "aprs-is stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static AprsIsServer start(int port) throws IOException { return new AprsIsServer(port); }

    public int port() { return server.getLocalPort(); }

    /** The login lines received, verified or not. */
    public List<String> logins() { return new ArrayList<>(logins); }

    /** Status and position lines received from verified clients, without CRLF. */
    public List<String> packets() { return new ArrayList<>(packets); }

    /** APRS-IS passcode: the callsign without SSID, upper case, hashed in pairs of characters. */
    public static int passcode(String callsign) {
        String call = callsign.split("-")[0].toUpperCase(Locale.ROOT);
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    /** Closes every open client connection; the server keeps listening. */
    public void drop() {
        for (Socket client : clients) {
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) { }
        drop();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread session = new Thread(() -> serve(client), "aprs-is client");
                session.setDaemon(true);
                session.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            write(out, "# aprsc stand-in 1.0");
            String login = in.readLine();
            if (login == null) return;
            logins.add(login);
            Matcher user = LOGIN.matcher(login.trim());
            boolean verified = user.matches() && Integer.parseInt(user.group(2)) == passcode(user.group(1));
            String call = user.matches() ? user.group(1) : "-";
            write(out, "# logresp " + call + (verified ? " verified" : " unverified") + ", server STANDIN");
            if (print) System.out.println(login + (verified ? " -> verified" : " -> unverified"));
            for (String line; (line = in.readLine()) != null; ) {
                if (!verified || line.startsWith("#")) continue;
                packets.add(line);
                if (print) System.out.println(line);
            }
        } catch (IOException ignored) {
            // The client went away or drop() closed the socket.
        } finally {
            clients.remove(client);
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        AprsIsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 14580);
        server.print = true;
        System.out.println("APRS-IS stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}

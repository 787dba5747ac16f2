/*
 * Stands in for the network's DNS server that MultiTransport.srv asks for _svxreflector._tcp SRV
 * records: a UDP responder on 127.0.0.3 (a loopback address no local resolver takes) that answers
 * an SRV query (type 33) for a name listed in records with one answer per "priority target port"
 * entry, and any other query with NXDOMAIN.
 * srv sends to port 53 of the first DNS server in the active network's link properties, so a test
 * lists 127.0.0.3 there (binding port 53 needs root, as the stand-ins here run).
 */
package de.calnenia.ptt.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SrvDnsServer implements AutoCloseable {
    /** SRV answers by lower-case query name, each "priority target port". */
    public final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public SrvDnsServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.3", port));
        Thread worker = new Thread(this::serve, "srv-dns-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException ignored) {
                // A closed socket ends the loop; a malformed query gets no answer.
            }
        }
    }

    private byte[] answer(byte[] query) throws IOException {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        for (int length; (length = query[offset]) != 0; offset += length + 1)
            name.append(name.length() > 0 ? "." : "").append(new String(query, offset + 1, length, StandardCharsets.US_ASCII));
        int type = (query[offset + 1] & 255) << 8 | query[offset + 2] & 255;
        List<String> found = type == 33 ? records.getOrDefault(name.toString().toLowerCase(), List.of()) : List.of();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(query, 0, 2);                                  // the query's id
        out.writeShort(found.isEmpty() ? 0x8183 : 0x8180);      // response, recursion; NXDOMAIN when empty
        out.writeShort(1); out.writeShort(found.size()); out.writeShort(0); out.writeShort(0);
        out.write(query, 12, offset + 5 - 12);                  // the question as asked
        for (String record : found) {
            String[] fields = record.split(" ");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream srv = new DataOutputStream(data);
            srv.writeShort(Integer.parseInt(fields[0])); srv.writeShort(0); srv.writeShort(Integer.parseInt(fields[2]));
            for (String label : fields[1].split("\\.")) { srv.writeByte(label.length()); srv.writeBytes(label); }
            srv.writeByte(0);
            out.writeShort(0xC00C); out.writeShort(33); out.writeShort(1); out.writeInt(60);
            out.writeShort(data.size()); out.write(data.toByteArray());
        }
        return bytes.toByteArray();
    }

    @Override public void close() { socket.close(); }
}

/*
 * Stands in for a D-STAR reflector (XLX/XRF over DExtra, DCS, REF over DPlus) on UDP 127.0.0.1.
 * It serves one client at a time and tells the protocol by the packets it sends: DExtra 11-byte
 * link, DCS 519-byte link, DPlus 5-byte connect then 28-byte login. It answers the link with ACK
 * (or the refusal a test sets), sends a keep-alive every second while linked, can go silent and
 * resume, unlinks on request, plays a short stream (header, voice frames in the stand-in codec's
 * 9-byte format with scrambled slow-data text and an optional D-PRS line, end frame) and records
 * what the client sends: headers, voice and end frames, slow-data text and D-PRS lines, polls,
 * links and unlinks. dashboard() is its web dashboard: a table of the station linked right now.
 * Run: java -cp <test-classes> de.calnenia.ptt.stubs.ReflectorServer [port]   (default 30001)
 */
package de.calnenia.ptt.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReflectorServer implements AutoCloseable {
    public enum Protocol { DEXTRA, DCS, DPLUS }

    /** Reply to a link: DExtra and DCS send ACK for ACK and OKRO, NAK for NAK and BUSY; DPlus sends OKRW, OKRO, BUSY, or FAIL for NAK. */
    public enum Answer { ACK, NAK, BUSY, OKRO }

    /** A voice or end frame the client sent: stream id, sequence 0..20 (end bit removed), 9 AMBE bytes, 3 slow-data bytes as sent. */
    public static final class Frame {
        public final int stream, seq;
        public final byte[] ambe, slow;
        Frame(int stream, int seq, byte[] ambe, byte[] slow) { this.stream = stream; this.seq = seq; this.ambe = ambe; this.slow = slow; }
    }

    private static final byte[] DPLUS_CONNECT = {5, 0, 0x18, 0, 1}, DPLUS_DISCONNECT = {5, 0, 0x18, 0, 0}, DPLUS_POLL = {3, 0x60, 0};
    private static final byte[] DPLUS_LOGIN = {0x1C, (byte) 0xC0, 4, 0}, DPLUS_REPLY = {8, (byte) 0xC0, 4, 0};
    private static final byte[] END = {0x55, (byte) 0xC8, 0x7A, 0, 0, 0, 0, 0, 0, 0x25, 0x1A, (byte) 0xC6};
    private static final byte[] SYNC = {0x55, 0x2D, 0x16};
    private static final int[] SCRAMBLE = {0x70, 0x4F, 0x93};

    private final DatagramSocket socket;
    private final Thread loop;
    private volatile boolean closed, silent;
    private volatile Answer answer = Answer.ACK;
    private volatile Protocol protocol;
    // The linked client; null before a link is answered and after an unlink.
    private volatile SocketAddress client;
    private volatile String reflector = "XLX271";
    private volatile char module = 'A';
    // The linked client's callsign from its link packet, and when it linked (ms).
    private volatile String linkCall = "";
    private volatile long linkedAt;
    // The DCS client's call field and byte 8, echoed in ACK and unlink.
    private volatile byte[] dcsCall = new byte[9];
    private final AtomicInteger streams = new AtomicInteger(0x1200), links = new AtomicInteger(), polls = new AtomicInteger(), unlinks = new AtomicInteger();

    private final List<byte[]> headers = new CopyOnWriteArrayList<>();
    private final List<Frame> voice = new CopyOnWriteArrayList<>(), ends = new CopyOnWriteArrayList<>();
    private final List<String> texts = new CopyOnWriteArrayList<>(), dprs = new CopyOnWriteArrayList<>();
    // Slow-data reassembly of the client's stream; used by the receive thread only.
    private int rxStream = -1;
    private byte[] half;
    private final String[] parts = new String[4];
    private final StringBuilder gps = new StringBuilder();

    private ReflectorServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        socket.setSoTimeout(100);
        loop = new Thread(this::run, "reflector-stand-in");
        loop.setDaemon(true);
    }

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public static ReflectorServer start(int port) throws IOException {
        ReflectorServer server = new ReflectorServer(port);
        server.loop.start();
        return server;
    }

    public int port() { return socket.getLocalPort(); }
    @Override public void close() { closed = true; socket.close(); }

    /** How the next link or login is answered. */
    public ReflectorServer answer(Answer value) { answer = value; return this; }
    /** Silent: nothing is sent (no replies, keep-alives or streams); what arrives is still recorded. */
    public ReflectorServer silent(boolean value) { silent = value; return this; }
    /** Name and module used in headers and polls; a DExtra or DCS link sets them from its own bytes, DPlus needs them set (e.g. "REF001", 'C'). */
    public ReflectorServer reflector(String name, char moduleLetter) { reflector = name; module = moduleLetter; return this; }

    public boolean linked() { return client != null; }
    public Protocol protocol() { return protocol; }
    public int links() { return links.get(); }
    public int polls() { return polls.get(); }
    public int unlinks() { return unlinks.get(); }
    /** Every 56-byte header the client sent (DExtra, DPlus unwrapped; DPlus repeats it each cycle; DCS sends none). */
    public List<byte[]> headers() { return List.copyOf(headers); }
    public List<Frame> voiceFrames() { return List.copyOf(voice); }
    public List<Frame> ends() { return List.copyOf(ends); }
    /** The raw AMBE payloads of the client's voice frames, in order. */
    public List<byte[]> ambe() { return voice.stream().map(frame -> frame.ambe).toList(); }
    /** Slow-data texts (20 characters, trimmed) decoded from the client's frames, each change once. */
    public List<String> texts() { return List.copyOf(texts); }
    /** D-PRS lines ("$$CRC…", without the closing CR) decoded from the client's frames. */
    public List<String> dprs() { return List.copyOf(dprs); }
    public void clear() { headers.clear(); voice.clear(); ends.clear(); texts.clear(); dprs.clear(); polls.set(0); links.set(0); unlinks.set(0); }

    /** Sends the protocol's unlink to the linked client and forgets it. */
    public void unlink() {
        SocketAddress to = client;
        if (to == null) return;
        send(switch (protocol) {
            case DEXTRA -> ascii("DISCONNECTED");
            case DCS -> join(Arrays.copyOf(dcsCall, 8), new byte[] {dcsCall[8], ' ', 0}, ascii(pad(reflector, 8)));
            case DPLUS -> DPLUS_DISCONNECT;
        }, to);
        client = null;
    }

    /** Plays a 440 Hz tone at level 8000 with slow-data text and no D-PRS line. */
    public Thread play(String caller, String suffix, String text, int frames) { return play(caller, suffix, text, null, frames, 8000, 440); }

    /**
     * Plays one stream to the linked client on a daemon thread (20 ms a frame) and returns it:
     * header (DExtra, DPlus), frames voice frames at seq 0..20 (sync at 0, text blocks at 1..8,
     * D-PRS blocks or filler at 9..20), then the end frame. dprsBody is the APRS text after
     * "$$CRCxxxx," without the CR (e.g. "DL1ABC>API282,DSTAR*:!4903.50N/00815.00E>"), or null.
     */
    public Thread play(String caller, String suffix, String text, String dprsBody, int frames, int level, int pitch) {
        Thread thread = new Thread(() -> stream(caller, suffix, text, dprsBody, frames, level, pitch), "reflector-play");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void stream(String caller, String suffix, String text, String dprsBody, int frames, int level, int pitch) {
        SocketAddress to = client;
        Protocol kind = protocol;
        if (to == null) return;
        int stream = streams.incrementAndGet() & 0xFFFF;
        byte[] ambe = {(byte) (level >> 8), (byte) level, (byte) (pitch >> 8), (byte) pitch, 0x5A, 0, 0, 0, 0};
        String line = null;
        if (dprsBody != null) line = String.format("$$CRC%04X,%s\r", crc(ascii(dprsBody + "\r"), 0, dprsBody.length() + 1), dprsBody);
        byte[] block = new byte[6];
        int cursor = 0;
        if (kind != Protocol.DCS) send(wrap(kind, header(stream, caller, suffix)), to);
        for (int index = 0; index < frames && !closed; index++) {
            int seq = index % 21;
            byte[] slow = new byte[3];
            if (seq == 0) slow = SYNC.clone();
            else if (seq <= 8 && text != null && !text.isBlank()) {
                String value = String.format("%-20.20s", text);
                for (int i = 0; i < 3; i++) {
                    int nibble = (seq - 1) * 3 + i, marker = nibble / 6, offset = nibble % 6;
                    slow[i] = (byte) ((offset == 0 ? 0x40 | marker : value.charAt(marker * 5 + offset - 1)) ^ SCRAMBLE[i]);
                }
            } else if (seq > 8 && line != null) {
                if (seq % 2 == 1) {
                    if (cursor >= line.length()) cursor = 0;
                    int length = Math.min(5, line.length() - cursor);
                    Arrays.fill(block, (byte) 0x66);
                    block[0] = (byte) (0x30 | length);
                    for (int i = 1; i <= length; i++) block[i] = (byte) line.charAt(cursor++);
                }
                for (int i = 0; i < 3; i++) slow[i] = (byte) (block[(seq % 2 == 1 ? 0 : 3) + i] ^ SCRAMBLE[i]);
            } else for (int i = 0; i < 3; i++) slow[i] = (byte) (0x66 ^ SCRAMBLE[i]);
            if (kind == Protocol.DCS) send(dcs(stream, seq, index, ambe, slow, caller, suffix, text), to);
            else send(wrap(kind, voice(stream, seq, ambe, slow)), to);
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        int seq = frames % 21;
        if (kind == Protocol.DCS) send(dcs(stream, seq | 0x40, frames, Arrays.copyOf(END, 9), new byte[] {0x55, 0x55, 0x55}, caller, suffix, text), to);
        else if (kind == Protocol.DEXTRA) send(end(stream, seq), to);
        else {
            byte[] end = Arrays.copyOf(wrap(kind, end(stream, seq)), 32);
            end[0] = 0x20;
            Arrays.fill(end, 17, 26, (byte) 0);
            System.arraycopy(new byte[] {0x55, 0x55, 0x55, 0x55, (byte) 0xC8, 0x7A}, 0, end, 26, 6);
            send(end, to);
        }
    }

    private void run() {
        byte[] buffer = new byte[1024];
        long nextPoll = 0;
        while (!closed) {
            long now = System.nanoTime() / 1_000_000;
            SocketAddress to = client;
            if (now >= nextPoll) { nextPoll = now + 1_000; if (to != null) send(keepAlive(), to); }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { socket.receive(packet); }
            catch (SocketTimeoutException timeout) { continue; }
            catch (IOException e) { return; }
            handle(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress());
        }
    }

    private void handle(byte[] data, SocketAddress from) {
        int size = data.length;
        Answer reply = answer;
        boolean accept = reply == Answer.ACK || reply == Answer.OKRO;
        if (size == 11 && data[10] == 0x0B) {
            protocol = Protocol.DEXTRA; module = (char) data[8]; links.incrementAndGet();
            if (accept) link(from, new String(data, 0, 8, StandardCharsets.US_ASCII));
            send(join(Arrays.copyOf(data, 10), ascii(accept ? "ACK" : "NAK"), new byte[1]), from);
        } else if (size == 519) {
            protocol = Protocol.DCS; dcsCall = Arrays.copyOf(data, 9); module = (char) data[9];
            reflector = new String(data, 11, 8, StandardCharsets.US_ASCII).replace("\0", "").trim(); links.incrementAndGet();
            if (accept) link(from, new String(data, 0, 8, StandardCharsets.US_ASCII));
            send(join(Arrays.copyOf(data, 10), ascii(accept ? "ACK" : "NAK"), new byte[1]), from);
        } else if (Arrays.equals(data, DPLUS_CONNECT)) {
            protocol = Protocol.DPLUS;
            send(data, from);
        } else if (size == 28 && Arrays.equals(Arrays.copyOf(data, 4), DPLUS_LOGIN)) {
            protocol = Protocol.DPLUS; links.incrementAndGet();
            if (accept) link(from, new String(data, 4, 16, StandardCharsets.US_ASCII));
            send(join(DPLUS_REPLY, ascii(switch (reply) { case ACK -> "OKRW"; case OKRO -> "OKRO"; case BUSY -> "BUSY"; case NAK -> "FAIL"; })), from);
        } else if ((size == 11 && data[9] == ' ' && data[10] == 0) || (size == 19 && data[9] == ' ') || Arrays.equals(data, DPLUS_DISCONNECT)) {
            unlinks.incrementAndGet(); client = null;
        } else if (size == 9 || size == 17 || Arrays.equals(data, DPLUS_POLL)) {
            polls.incrementAndGet();
            // DCS clients answer a reflector poll with a poll, so only DExtra and DPlus polls get a reply.
            if (size != 17 && from.equals(client)) send(keepAlive(), from);
        } else if (size == 100 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("0001")) {
            frame((data[43] & 0xFF) | (data[44] & 0xFF) << 8, data[45], Arrays.copyOfRange(data, 46, 55), Arrays.copyOfRange(data, 55, 58));
        } else {
            byte[] inner = size > 2 && (data[0] & 0xFF) == size && data[1] == (byte) 0x80 ? Arrays.copyOfRange(data, 2, size == 32 ? 29 : size) : data;
            if (inner.length < 27 || !new String(inner, 0, 4, StandardCharsets.US_ASCII).equals("DSVT")) return;
            int stream = (inner[12] & 0xFF) << 8 | (inner[13] & 0xFF);
            if (inner.length == 56 && inner[4] == 0x10) headers.add(inner);
            else if (inner.length == 27 && inner[4] == 0x20) frame(stream, inner[14], Arrays.copyOfRange(inner, 15, 24), Arrays.copyOfRange(inner, 24, 27));
        }
    }

    private void link(SocketAddress from, String call) {
        if (!from.equals(client)) linkedAt = System.nanoTime() / 1_000_000;
        linkCall = call.replace("\0", "").trim();
        client = from;
    }

    /** The dashboard page, built from the state now: callsign, module, protocol and time since the link of the linked station. */
    public String dashboard() {
        StringBuilder page = new StringBuilder("<html><body><table>\n<tr><th>Callsign</th><th>Module</th><th>Protocol</th><th>Connected for</th></tr>\n");
        if (client != null) {
            long seconds = (System.nanoTime() / 1_000_000 - linkedAt) / 1_000;
            page.append(String.format("<tr><td>%s</td><td>%c</td><td>%s</td><td>%d:%02d:%02d</td></tr>\n", linkCall, module, protocol, seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
        return page.append("</table></body></html>\n").toString();
    }

    private void frame(int stream, int flags, byte[] ambe, byte[] slow) {
        Frame frame = new Frame(stream, flags & 0x1F, ambe, slow);
        if ((flags & 0x40) != 0) { ends.add(frame); return; }
        voice.add(frame);
        if (stream != rxStream) { rxStream = stream; half = null; Arrays.fill(parts, null); gps.setLength(0); }
        if (frame.seq == 0) { half = null; return; }
        byte[] plain = new byte[3];
        for (int i = 0; i < 3; i++) plain[i] = (byte) (slow[i] ^ SCRAMBLE[i]);
        if (frame.seq % 2 == 1) { half = plain; return; }
        if (half == null) return;
        byte[] block = join(half, plain);
        half = null;
        int type = block[0] & 0xF0, length = block[0] & 0x0F;
        if (type == 0x40 && length < 4) {
            parts[length] = new String(block, 1, 5, StandardCharsets.US_ASCII);
            if (length == 3 && Arrays.stream(parts).allMatch(part -> part != null)) {
                String text = String.join("", parts).trim();
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) texts.add(text);
                Arrays.fill(parts, null);
            }
        } else if (type == 0x30 && length >= 1 && length <= 5) for (int i = 1; i <= length; i++) {
            char c = (char) (block[i] & 0xFF);
            if (c != '\r') { gps.append(c); if (gps.length() > 256) gps.setLength(0); continue; }
            int start = gps.indexOf("$$CRC");
            if (start >= 0) dprs.add(gps.substring(start));
            gps.setLength(0);
        }
    }

    private byte[] keepAlive() {
        return switch (protocol) {
            case DEXTRA -> join(ascii(pad(reflector, 8)), new byte[1]);
            case DCS -> join(ascii(pad(reflector, 8)), new byte[] {0x0A});
            case DPLUS -> DPLUS_POLL;
        };
    }

    // The routing call the client expects: "XRF" + last three digits for DExtra, the name itself for DCS and REF.
    private String routing() { return (protocol == Protocol.DEXTRA ? "XRF" + reflector.substring(reflector.length() - 3) : pad(reflector, 6)) + " " + module; }

    private static byte[] dsvt(int size, int kind, int stream, int control) {
        byte[] data = new byte[size];
        System.arraycopy(new byte[] {'D', 'S', 'V', 'T', (byte) kind, 0, 0, 0, 0x20, 0, 1, 2, (byte) (stream >> 8), (byte) stream, (byte) control}, 0, data, 0, 15);
        return data;
    }

    private byte[] header(int stream, String caller, String suffix) {
        byte[] data = dsvt(56, 0x10, stream, 0x80);
        put(data, 18, routing()); put(data, 26, pad(reflector, 7) + "G"); put(data, 34, "CQCQCQ  ");
        put(data, 42, pad(caller, 8)); put(data, 50, pad(suffix, 4));
        int check = crc(data, 15, 54);
        data[54] = (byte) check; data[55] = (byte) (check >> 8);
        return data;
    }

    private static byte[] voice(int stream, int seq, byte[] ambe, byte[] slow) {
        byte[] data = dsvt(27, 0x20, stream, seq);
        System.arraycopy(ambe, 0, data, 15, 9); System.arraycopy(slow, 0, data, 24, 3);
        return data;
    }

    private static byte[] end(int stream, int seq) {
        byte[] data = dsvt(27, 0x20, stream, seq | 0x40);
        System.arraycopy(END, 0, data, 15, 12);
        return data;
    }

    // DPlus frames carry [length, 0x80] in front and 02 01 at inner bytes 10-11.
    private static byte[] wrap(Protocol kind, byte[] raw) {
        if (kind != Protocol.DPLUS) return raw;
        byte[] data = join(new byte[] {(byte) (raw.length + 2), (byte) 0x80}, raw);
        data[12] = 2; data[13] = 1;
        return data;
    }

    private byte[] dcs(int stream, int flags, int counter, byte[] ambe, byte[] slow, String caller, String suffix, String text) {
        byte[] data = new byte[100];
        put(data, 0, "0001"); put(data, 7, routing()); put(data, 15, pad(reflector, 7) + "G"); put(data, 23, "CQCQCQ  ");
        put(data, 31, pad(caller, 8)); put(data, 39, pad(suffix, 4));
        data[43] = (byte) stream; data[44] = (byte) (stream >> 8); data[45] = (byte) flags;
        System.arraycopy(ambe, 0, data, 46, 9); System.arraycopy(slow, 0, data, 55, 3);
        data[58] = (byte) counter; data[59] = (byte) (counter >> 8); data[60] = (byte) (counter >> 16);
        data[61] = 1; data[63] = 0x21;
        put(data, 64, pad(text == null ? "" : text, 20));
        return data;
    }

    // CRC-CCITT, reflected (0x8408), start 0xFFFF, inverted: the D-STAR header and D-PRS checksum.
    private static int crc(byte[] data, int from, int to) {
        int value = 0xFFFF;
        for (int index = from; index < to; index++) {
            value ^= data[index] & 0xFF;
            for (int bit = 0; bit < 8; bit++) value = (value & 1) != 0 ? (value >>> 1) ^ 0x8408 : value >>> 1;
        }
        return value ^ 0xFFFF;
    }

    private void send(byte[] data, SocketAddress to) {
        if (silent || closed) return;
        try { socket.send(new DatagramPacket(data, data.length, to)); } catch (IOException ignored) { }
    }

    private static String pad(String text, int size) { return String.format("%-" + size + "." + size + "s", text); }
    private static byte[] ascii(String text) { return text.getBytes(StandardCharsets.US_ASCII); }
    private static void put(byte[] data, int at, String text) { byte[] bytes = ascii(text); System.arraycopy(bytes, 0, data, at, bytes.length); }

    private static byte[] join(byte[]... parts) {
        byte[] data = new byte[Arrays.stream(parts).mapToInt(part -> part.length).sum()];
        int at = 0;
        for (byte[] part : parts) { System.arraycopy(part, 0, data, at, part.length); at += part.length; }
        return data;
    }

    public static void main(String[] args) throws Exception {
        try (ReflectorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 30001)) {
            System.out.println("D-STAR reflector stand-in on 127.0.0.1:" + server.port());
            server.loop.join();
        }
    }
}

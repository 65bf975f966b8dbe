/*
 * Stand-in for the operator's switch (SIP server) and its server-info service: a plain working
 * replacement on 127.0.0.1, not the real product. Written from the client's side of the protocol
 * (SIPProvider, SmsSender, StunProvider): it answers from its input, a properties file or object:
 *   port=5060                      SIP over UDP (plain or QUIC-framed) and over TCP ([u16 length]
 *                                  [base64 body] frames, or [u16 length][body] from the TLS and
 *                                  RTMP managers, or MQTT PUBLISH packets); pseudo-TLS on port + 1
 *   info.port=5070                 server info over HTTP: GET /stun-info?op=<code>
 *   account.<user>=<password>      who may register (digest check)
 *   balance.<user>=<amount> <cur>  sent in the P-Balance header of each 200 to REGISTER
 *   echo=<number>                  a number that answers at once and sends back the RTP it gets:
 *                                  over UDP, or, for a client whose server info has
 *                                  enableSocialBypass=1, over a TCP stream it opens to the same
 *                                  port, whose frames ([header][u16 length][packet]) go back
 *                                  as they came
 *   echo.ring=<ms>                 the echo number first sends 180 Ringing and answers ms later
 *   rate.<prefix>=<text>           OPTIONS answer (P-Rate) for numbers that start with prefix
 *   op.<code>.<StunInfo field>=v   the server info of one operator code
 *   topup.user=<user>              the account (default: the first) of the top-up service that
 *                                  TCP connections opening a top-up session are handed to
 * Calls between two clients registered over UDP are relayed by Call-ID; a callee in a call gets
 * 486 Busy Here, an unknown number 404. Binary SMS (SmsSender's layout) is accepted from
 * registered users. PUBLISH / SUBSCRIBE are accepted and answered with presence NOTIFYs, a
 * MESSAGE to a user registered over UDP is passed on, a MESSAGE to "signup" answered.
 */
package standin.switchserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSwitch {
    private static final String REALM = "standin";
    private final Properties config;
    private final InetAddress host = InetAddress.getLoopbackAddress();
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final ServerSocket info;
    /** Pseudo-TLS (the switch's port + 1): a 5-byte hello each way, then plain records. */
    private final ServerSocket pseudoTls;
    private final DatagramSocket echoRtp;
    /** The echo's media stream, on the TCP port of the same number as echoRtp. */
    private final ServerSocket echoStream;
    private final List<Thread> threads = new ArrayList<>();
    private final Random random = new Random();
    private volatile boolean running = true;
    /** user -> the address its REGISTER came from (UDP clients only get requests pushed). */
    final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    /** Call-ID -> the two sides of a relayed call. */
    private final Map<String, InetSocketAddress[]> calls = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, String> echoCalls = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The password issued for the user's current PIN. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** user -> "state;note" it published; watcher -> the numbers it subscribed to. */
    private final Map<String, String> presence = new ConcurrentHashMap<>();
    private final Map<String, java.util.Set<String>> watches = new ConcurrentHashMap<>();
    private final java.util.Set<SocketAddress> quic = ConcurrentHashMap.newKeySet();
    /** What each request was, for tests and the log: "METHOD user". */
    public final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
    /** SMS accepted: "to:text". */
    public final List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());

    public StandInSwitch(Properties config) throws IOException {
        this.config = config;
        int port = Integer.parseInt(config.getProperty("port", "0"));
        udp = new DatagramSocket(new InetSocketAddress(host, port));
        tcp = new ServerSocket(udp.getLocalPort(), 50, host);
        info = new ServerSocket(Integer.parseInt(config.getProperty("info.port", "0")), 50, host);
        echoRtp = new DatagramSocket(new InetSocketAddress(host, 0));
        udp.setSoTimeout(500);
        tcp.setSoTimeout(500);
        info.setSoTimeout(500);
        echoRtp.setSoTimeout(500);
        echoStream = new ServerSocket(echoRtp.getLocalPort(), 50, host);
        echoStream.setSoTimeout(500);
        spawn("udp", this::udpLoop);
        spawn("tcp", () -> acceptLoop(tcp, c -> tcpConnection(c, false)));
        ServerSocket pseudoTls = null;
        try {
            pseudoTls = new ServerSocket(getPort() + 1, 50, host);
            pseudoTls.setSoTimeout(500);
            final ServerSocket p = pseudoTls;
            spawn("ptls", () -> acceptLoop(p, c -> tcpConnection(c, true)));
        } catch (IOException e) {
            // the port above is taken: no pseudo-TLS
        }
        this.pseudoTls = pseudoTls;
        spawn("info", this::infoLoop);
        spawn("echo", this::echoLoop);
        spawn("echo-stream", () -> acceptLoop(echoStream, this::echoStreamConnection));
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    private topupserver.TopUpServer topUp;

    /** The top-up stand-in for account topup.user (else the first account), with its balance's amount. */
    private synchronized topupserver.TopUpServer topUp() throws IOException {
        if (topUp == null) {
            String user = config.getProperty("topup.user", new java.util.TreeSet<>(config.stringPropertyNames()).stream()
                    .filter(k -> k.startsWith("account.")).map(k -> k.substring(8)).findFirst().orElse(""));
            topUp = new topupserver.TopUpServer(0, user, config.getProperty("account." + user, ""),
                    config.getProperty("balance." + user, "100").split(" ")[0]);
        }
        return topUp;
    }

    public int getInfoPort() {
        return info.getLocalPort();
    }

    /** The address to give the app as its server-info setting. */
    public String getInfoUrl() {
        return "http://127.0.0.1:" + getInfoPort() + "/stun-info";
    }

    public void close() {
        running = false;
        udp.close();
        echoRtp.close();
        try {
            tcp.close();
            info.close();
            echoStream.close();
            if (pseudoTls != null) {
                pseudoTls.close();
            }
            synchronized (this) {
                if (topUp != null) {
                    topUp.close();
                }
            }
        } catch (IOException ignored) {
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void spawn(String name, Runnable r) {
        Thread t = new Thread(r, "standin-" + name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    // ---- server info over HTTP ----

    private void infoLoop() {
        while (running) {
            try (Socket s = info.accept()) {
                s.setSoTimeout(2000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                String l;
                while ((l = in.readLine()) != null && !l.isEmpty()) {
                    // headers
                }
                Matcher m = line == null ? null : Pattern.compile("[?&]op=([^& ]+)").matcher(line);
                String op = m != null && m.find() ? m.group(1) : "";
                StringBuilder body = new StringBuilder();
                String prefix = "op." + op + ".";
                for (String k : config.stringPropertyNames()) {
                    if (k.startsWith(prefix)) {
                        body.append(k.substring(prefix.length())).append('=').append(config.getProperty(k)).append('\n');
                    }
                }
                received.add("INFO " + op);
                byte[] b = body.toString().getBytes(StandardCharsets.ISO_8859_1);
                String status = b.length == 0 ? "404 Not Found" : "200 OK";
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(b);
                out.flush();
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    // ---- RTP echo ----

    private void echoLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                echoRtp.receive(p);
                echoRtp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /**
     * An echo call's media stream: what comes on it goes back as it came, so each frame
     * ([header][u16 length][packet], whatever the header's length) returns framed the same.
     */
    private void echoStreamConnection(Socket s) {
        try (Socket sock = s) {
            if (echoCalls.isEmpty()) {
                return; // no echo call: no media
            }
            sock.setSoTimeout(30000);
            byte[] buf = new byte[2048];
            for (int n; running && (n = sock.getInputStream().read(buf)) > 0; ) {
                sock.getOutputStream().write(buf, 0, n);
            }
        } catch (IOException ignored) {
            // the client closes the stream when the call ends
        }
    }

    // ---- transports ----

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] data = new byte[p.getLength()];
                System.arraycopy(p.getData(), 0, data, 0, data.length);
                final InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                if (data.length > 0 && (data[0] & 0xC0) == 0xC0) {
                    quic.add(from); // a QUIC initial packet: this client frames what it sends
                    continue;
                }
                if (quic.contains(from) && data.length > 9) {
                    byte[] payload = new byte[data.length - 9];
                    System.arraycopy(data, 9, payload, 0, payload.length);
                    data = payload;
                }
                handle(data, from, reply -> sendUdp(reply, from));
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** Sends to a UDP client, in a QUIC short header (flags 0x40, 8-byte connection id) if it uses QUIC. */
    private void sendUdp(byte[] data, SocketAddress to) {
        if (quic.contains(to)) {
            byte[] framed = new byte[data.length + 9];
            framed[0] = 0x40;
            System.arraycopy(data, 0, framed, 9, data.length);
            data = framed;
        }
        try {
            udp.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
        }
    }

    /** Takes each connection of server on a thread of its own. */
    private void acceptLoop(ServerSocket server, java.util.function.Consumer<Socket> connection) {
        while (running) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> connection.accept(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /**
     * Frames of [u16 length][body]: the body is base64 from the framed-TCP transport, plain from
     * the TLS-framed one (told apart by the first frame). Replies go back on the same connection
     * in the same form.
     */
    private void tcpConnection(Socket s, boolean hello) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(sock.getInputStream()));
            final OutputStream out = sock.getOutputStream();
            InetSocketAddress from = (InetSocketAddress) sock.getRemoteSocketAddress();
            in.mark(1);
            if (!hello && in.read() == 0x10) {
                mqttConnection(in, out, from);
                return;
            }
            in.reset();
            byte[] head = new byte[6];
            in.mark(6);
            if (!hello) {
                in.readFully(head);
                in.reset();
                if (topupserver.TopUpServer.startsTopUp(head)) {
                    topUp().serve(sock, in); // the top-up service shares the switch's port
                    return;
                }
            }
            Boolean base64 = hello ? Boolean.FALSE : null;
            if (hello) {
                byte[] h = new byte[5];
                in.readFully(h);
                out.write(h);
            }
            while (running) {
                int len = in.readUnsignedShort();
                byte[] frame = new byte[len];
                in.readFully(frame);
                if (base64 == null && len > 0 && frame[0] == 0x03) {
                    base64 = false; // the RTMP-framed transport's hello: plain records follow
                    continue;
                }
                if (base64 == null) {
                    base64 = Msg.parse(new String(frame, StandardCharsets.ISO_8859_1)) == null && frame.length > 0 && frame[0] != 0x01;
                }
                byte[] data = base64 ? Base64.getDecoder().decode(new String(frame, StandardCharsets.ISO_8859_1).trim()) : frame;
                final boolean encode = base64;
                handle(data, from, reply -> {
                    byte[] b64 = encode ? Base64.getEncoder().encode(reply) : reply;
                    synchronized (out) {
                        try {
                            out.write(new byte[]{(byte) (b64.length >> 8), (byte) b64.length});
                            out.write(b64);
                            out.flush();
                        } catch (IOException ignored) {
                        }
                    }
                });
            }
        } catch (IOException ignored) {
            // the client closes each connection after one reply
        }
    }

    /**
     * The MQTT-framed transport: CONNECT is answered with CONNACK, each PUBLISH's payload is a
     * message, and each reply goes back as a PUBLISH on topic "m".
     */
    private void mqttConnection(DataInputStream in, final OutputStream out, InetSocketAddress from) throws IOException {
        in.skipBytes(mqttLength(in)); // the rest of CONNECT
        out.write(new byte[]{0x20, 0x02, 0x00, 0x00});
        out.flush();
        while (running) {
            int type = in.readUnsignedByte();
            int len = mqttLength(in);
            byte[] packet = new byte[len];
            in.readFully(packet);
            if ((type & 0xF0) != 0x30 || len < 2) {
                continue;
            }
            int topic = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
            int start = 2 + topic + ((type & 0x06) != 0 ? 2 : 0);
            byte[] data = java.util.Arrays.copyOfRange(packet, Math.min(start, len), len);
            handle(data, from, reply -> {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                b.write(0x30);
                int rest = reply.length + 3;
                do {
                    b.write((rest & 0x7F) | (rest > 0x7F ? 0x80 : 0));
                    rest >>>= 7;
                } while (rest > 0);
                b.write(new byte[]{0, 1, 'm'}, 0, 3);
                b.write(reply, 0, reply.length);
                synchronized (out) {
                    try {
                        out.write(b.toByteArray());
                        out.flush();
                    } catch (IOException ignored) {
                    }
                }
            });
        }
    }

    private static int mqttLength(DataInputStream in) throws IOException {
        int len = 0;
        for (int shift = 0; shift < 28; shift += 7) {
            int b = in.readUnsignedByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return len;
    }

    interface Replier {
        void reply(byte[] data);
    }

    // ---- messages ----

    void handle(byte[] data, InetSocketAddress from, Replier replier) {
        if (data.length == 0) {
            return;
        }
        if (data[0] == 0x01) {
            onSms(data, replier);
            return;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Msg m = Msg.parse(text);
        if (m == null) {
            return; // keep-alive
        }
        if (m.method == null) {
            relay(m, from);
            return;
        }
        String user = Msg.user(m.header("From"));
        received.add(m.method + " " + user);
        switch (m.method) {
            case "REGISTER": onRegister(m, user, from, replier); break;
            case "INVITE": onInvite(m, user, from, replier); break;
            case "OPTIONS": {
                String target = Msg.user("<" + m.uri + ">");
                String rate = null;
                for (String k : config.stringPropertyNames()) {
                    if (k.startsWith("rate.") && target.startsWith(k.substring(5))) {
                        rate = config.getProperty(k);
                    }
                }
                replier.reply(response(m, 200, "OK", rate == null ? "" : "P-Rate: " + rate + "\r\n", null));
                break;
            }
            case "PUBLISH":
            case "SUBSCRIBE":
            case "NOTIFY":
                replier.reply(response(m, registered.containsKey(user) ? 200 : 403,
                        registered.containsKey(user) ? "OK" : "Forbidden", "", null));
                if (registered.containsKey(user)) {
                    onPresence(m, user, replier);
                }
                break;
            case "MESSAGE": {
                InetSocketAddress to = registered.get(Msg.user("<" + m.uri + ">"));
                if (to != null && registered.containsKey(user)) {
                    sendUdp(m.text.getBytes(StandardCharsets.ISO_8859_1), to);
                    replier.reply(response(m, 200, "OK", "", null));
                } else {
                    onSignup(m, replier);
                }
                break;
            }
            default:
                if (relay(m, from) || m.method.equals("ACK")) {
                    break;
                }
                if (m.method.equals("INFO") ? echoCalls.containsKey(m.callId()) : echoCalls.remove(m.callId()) != null) {
                    replier.reply(response(m, 200, "OK", "", null));
                } else {
                    replier.reply(response(m, 481, "Call/Transaction Does Not Exist", "", null));
                }
        }
    }

    private void onRegister(Msg m, String user, InetSocketAddress from, Replier replier) {
        String password = config.getProperty("account." + user);
        String auth = m.header("Authorization");
        String nonce = nonces.get(user);
        if (password == null) {
            replier.reply(response(m, 404, "Not Found", "", null));
            return;
        }
        if (auth == null || nonce == null || !nonce.equals(Msg.param(auth, "nonce"))) {
            nonce = Long.toHexString(random.nextLong());
            nonces.put(user, nonce);
            replier.reply(response(m, 401, "Unauthorized",
                    "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n", null));
            return;
        }
        String uri = Msg.param(auth, "uri");
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        if (!expected.equals(Msg.param(auth, "response"))) {
            nonces.remove(user);
            replier.reply(response(m, 403, "Forbidden", "", null));
            return;
        }
        String expires = m.header("Expires");
        if ("0".equals(expires)) {
            registered.remove(user);
        } else if (from != null) {
            registered.put(user, from);
        }
        String bal = config.getProperty("balance." + user, "0 USD");
        replier.reply(response(m, 200, "OK", "Expires: " + (expires == null ? "60" : expires) + "\r\nP-Balance: " + bal
                + "\r\nP-Asserted-Identity: <sip:" + user + "@" + REALM + ">\r\n", null));
    }

    private void onInvite(Msg m, String user, InetSocketAddress from, Replier replier) {
        if (calls.containsKey(m.callId()) || echoCalls.containsKey(m.callId())) {
            return; // retransmission of a relayed INVITE
        }
        if (!registered.containsKey(user)) {
            replier.reply(response(m, 403, "Forbidden", "", null));
            return;
        }
        String target = Msg.user("<" + m.uri + ">");
        if (target.equals(config.getProperty("echo"))) {
            String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=echo\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + echoRtp.getLocalPort() + " RTP/AVP " + Msg.firstPayloadType(m.text) + "\r\n";
            echoCalls.put(m.callId(), target);
            long ring = Long.parseLong(config.getProperty("echo.ring", "0"));
            if (ring == 0) {
                replier.reply(response(m, 200, "OK", "", sdp));
                return;
            }
            replier.reply(response(m, 180, "Ringing", "", null));
            spawn("answer", () -> {
                try {
                    Thread.sleep(ring);
                } catch (InterruptedException ignored) {
                }
                replier.reply(response(m, 200, "OK", "", sdp));
            });
            return;
        }
        InetSocketAddress callee = registered.get(target);
        if (callee == null || from == null) {
            replier.reply(response(m, 404, "Not Found", "", null));
            return;
        }
        for (InetSocketAddress[] c : calls.values()) {
            if (c[0].equals(callee) || c[1].equals(callee)) {
                replier.reply(response(m, 486, "Busy Here", "", null));
                return;
            }
        }
        calls.put(m.callId(), new InetSocketAddress[]{from, callee});
        sendUdp(m.text.getBytes(StandardCharsets.ISO_8859_1), callee);
    }

    /**
     * Presence: a PUBLISH body is "status\r\nnote"; a SUBSCRIBE body lists contacts as
     * "names<number>;..." (or "*" for those already watched), Expires 0 ending the watch. Each watched
     * number that is an account goes to the watcher in a NOTIFY, one "number;state;note" line each
     * (state 4 until that user publishes), at once and again on the user's next PUBLISH.
     */
    private void onPresence(Msg m, String user, Replier replier) {
        String body = m.text.substring(m.text.indexOf("\r\n\r\n") + 4);
        if (m.method.equals("PUBLISH")) {
            String[] f = body.split("\r\n", 2);
            presence.put(user, (f[0].matches("\\d+") ? f[0] : "4") + ";" + (f.length > 1 ? f[1] : ""));
            for (Map.Entry<String, java.util.Set<String>> w : watches.entrySet()) {
                InetSocketAddress to = registered.get(w.getKey());
                if (to != null && w.getValue().contains(user)) {
                    sendUdp(notify(w.getKey(), java.util.Collections.singleton(user)), to);
                }
            }
        } else if (m.method.equals("SUBSCRIBE")) {
            java.util.Set<String> numbers = watches.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
            java.util.Set<String> listed = new java.util.TreeSet<>();
            Matcher n = Pattern.compile("<([^>]*)>").matcher(body);
            while (n.find()) {
                listed.add(n.group(1));
            }
            if (body.trim().equals("*")) {
                listed.addAll(numbers);
            }
            if ("0".equals(m.header("Expires"))) {
                numbers.removeAll(listed);
            } else {
                numbers.addAll(listed);
                replier.reply(notify(user, listed));
            }
        }
    }

    private byte[] notify(String watcher, java.util.Set<String> numbers) {
        StringBuilder body = new StringBuilder();
        for (String number : numbers) {
            if (config.getProperty("account." + number) != null) {
                body.append(number).append(';').append(presence.getOrDefault(number, "4;")).append("\r\n");
            }
        }
        return ("NOTIFY sip:" + watcher + "@" + REALM + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:presence@"
                + REALM + ">;tag=" + Long.toHexString(random.nextLong()) + "\r\nTo: <sip:" + watcher + "@" + REALM
                + ">\r\nCall-ID: " + Long.toHexString(random.nextLong()) + "\r\nCSeq: 1 NOTIFY\r\nEvent: presence\r\n"
                + "Content-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Sign-up (MESSAGE to "signup", body "username=..\r\nphone=..\r\npin=.."): "signup" and
     * "voicecall" send a PIN (P-Pin), "pinverification" with that PIN makes the account and
     * answers its password (P-Password).
     */
    private void onSignup(Msg m, Replier replier) {
        Properties body = new Properties();
        try {
            body.load(new java.io.StringReader(m.text.substring(m.text.indexOf("\r\n\r\n") + 4)));
        } catch (IOException ignored) {
        }
        String user = body.getProperty("username", "");
        String kind = m.header("P-Request");
        if (user.isEmpty()) {
            replier.reply(response(m, 400, "Bad Request", "", null));
        } else if ("pinverification".equals(kind)) {
            String pin = pins.get(user);
            if (pin == null || !pin.equals(body.getProperty("pin"))) {
                replier.reply(response(m, 403, "Forbidden", "", null));
                return;
            }
            // one password per PIN: a repeated verification gets the one already issued
            String password = issued.computeIfAbsent(user, u -> Long.toHexString(random.nextLong()));
            config.setProperty("account." + user, password);
            replier.reply(response(m, 200, "OK", "P-Password: " + password + "\r\n", null));
        } else {
            String pin = String.valueOf(1000 + random.nextInt(9000));
            pins.put(user, pin);
            issued.remove(user);
            replier.reply(response(m, 200, "OK", "P-Pin: " + pin + "\r\n", null));
        }
    }

    /** Passes a message of a relayed call to the other side; false when it is no relayed call's. */
    private boolean relay(Msg m, InetSocketAddress from) {
        InetSocketAddress[] c = calls.get(m.callId());
        if (c == null || from == null) {
            return false;
        }
        InetSocketAddress to = from.equals(c[0]) ? c[1] : c[0];
        sendUdp(m.text.getBytes(StandardCharsets.ISO_8859_1), to);
        String cseq = m.header("CSeq");
        boolean ends = m.method == null && m.status >= 200 && cseq != null
                && (cseq.endsWith("BYE") || (m.status >= 300 && cseq.endsWith("INVITE")));
        if (ends) {
            calls.remove(m.callId());
        }
        return true;
    }

    /** SmsSender's request: 01 01 LLLL, then TLVs 01 TT LLLL value (02 number, 03 text, 05 from). */
    private void onSms(byte[] d, Replier replier) {
        String number = "";
        String text = "";
        String from = "";
        int i = 4;
        while (i + 4 <= d.length) {
            int type = d[i + 1] & 0xFF;
            int len = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
            if (i + 4 + len > d.length) {
                break;
            }
            String v = new String(d, i + 4, len, StandardCharsets.UTF_8);
            if (type == 2) {
                number = v;
            } else if (type == 3) {
                text = v;
            } else if (type == 5) {
                from = v;
            }
            i += 4 + len;
        }
        boolean ok = registered.containsKey(from) && !number.isEmpty();
        received.add("SMS " + from);
        if (ok) {
            messages.add(number + ":" + text);
        }
        byte[] n = number.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[6 + n.length];
        r[0] = 0x04;
        r[1] = (byte) (ok ? 0x01 : 0x02);
        r[2] = 0x01;
        r[3] = 0x02;
        r[4] = (byte) (n.length >> 8);
        r[5] = (byte) n.length;
        System.arraycopy(n, 0, r, 6, n.length);
        replier.reply(r);
    }

    private byte[] response(Msg req, int code, String reason, String extra, String sdp) {
        String to = req.header("To");
        if (code > 100 && Msg.param(to, "tag") == null) {
            to += ";tag=" + Long.toHexString(random.nextLong());
        }
        String body = sdp == null ? "" : sdp;
        return ("SIP/2.0 " + code + " " + reason + "\r\nVia: " + req.header("Via") + "\r\nFrom: " + req.header("From")
                + "\r\nTo: " + to + "\r\nCall-ID: " + req.callId() + "\r\nCSeq: " + req.header("CSeq") + "\r\n" + extra
                + (sdp == null ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SIP message as the stand-in reads it. */
    static final class Msg {
        String text, method, uri;
        int status;
        final Map<String, String> headers = new ConcurrentHashMap<>();

        static Msg parse(String text) {
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                return null;
            }
            String[] lines = text.substring(0, end).split("\r\n");
            String[] start = lines[0].split(" ", 3);
            if (start.length < 3) {
                return null;
            }
            Msg m = new Msg();
            m.text = text;
            if (start[0].equals("SIP/2.0") && start[1].matches("\\d{3}")) {
                m.status = Integer.parseInt(start[1]);
            } else if (!start[0].matches("[A-Z]+") || !start[2].equals("SIP/2.0")) {
                return null;
            } else {
                m.method = start[0];
                m.uri = start[1];
            }
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) {
                    m.headers.putIfAbsent(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
                }
            }
            return m;
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String callId() {
            String c = header("Call-ID");
            return c == null ? "" : c;
        }

        static String param(String value, String name) {
            if (value == null) {
                return null;
            }
            Matcher m = Pattern.compile("(?:^|[;,\\s])" + name + "=\"?([^\";,]*)").matcher(value);
            return m.find() ? m.group(1) : null;
        }

        static String user(String value) {
            if (value == null) {
                return "";
            }
            Matcher m = Pattern.compile("sip:([^@>;]*)").matcher(value);
            return m.find() ? m.group(1) : "";
        }

        /** The payload type the offer lists first, which the echo answers with (PCMU when none). */
        static String firstPayloadType(String text) {
            Matcher m = Pattern.compile("m=audio \\d+ RTP/AVP (\\d+)").matcher(text == null ? "" : text);
            return m.find() ? m.group(1) : "0";
        }
    }

    /** java -cp target/classes standin.switchserver.StandInSwitch switch.properties */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        if (args.length > 0) {
            try (FileInputStream in = new FileInputStream(args[0])) {
                p.load(in);
            }
        }
        StandInSwitch s = new StandInSwitch(p);
        System.out.println("switch on 127.0.0.1:" + s.getPort() + " (UDP and TCP), server info at " + s.getInfoUrl());
        Thread.currentThread().join();
    }
}

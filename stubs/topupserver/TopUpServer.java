/*
 * Stand-in for the operator's top-up (airtime) payment service, so that the app's top-up screens can
 * run against this machine. It is a plain stand-in, not the real service: one configured account with
 * a balance, a small fixed catalogue of countries, operators and products, and answers worked out
 * from each request. It listens on 127.0.0.1 only and speaks the framing the app's TopUpClient
 * parses: [type u16][length u16][records], each record [tag u16][length u16][value], big-endian.
 *
 * Start: java -cp target/classes topupserver.TopUpServer <port> <user> <password> [balance]
 */
package topupserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class TopUpServer implements Closeable {
    // Packet types: requests from the app and the replies to them.
    static final int COUNTRIES = 0x10A, OPERATORS = 0x10B, AMOUNT = 0x10C, TOP_UP = 0x10D, CHECK_STATUS = 0x10E;
    static final int CHALLENGE = 0x10F, LOGOUT = 0x111, LOGIN_FAILED = 0x202, CHALLENGE_REPLY = 0x20F;
    // Record tags.
    static final int CLIENT_ID = 0x301, HASH = 0x302, OPERATOR = 0x304, NUMBER = 0x305, AMOUNT_VALUE = 0x306,
            COUNTRY = 0x307, CURRENCY = 0x308, COST = 0x30A, TOP_UP_ID = 0x310, PRODUCT = 0x313,
            STATUS = 0x317, MESSAGE = 0x31B, STATUS_TYPE = 0x31E, COUNTRY_ID = 0x31F, RESULT_CODE = 0x320,
            OPERATOR_ID = 0x322, PRODUCT_ID = 0x323, COST_CURRENCY = 0x324;
    static final int FAILED = 0, DONE = 1, PENDING = 2;
    static final String ACCOUNT_CURRENCY = "USD";
    static final int IDLE_TIMEOUT_MS = 60000;

    /** One destination country: its currency, the price of one unit in USD and its operators. */
    static final class Country {
        final int id; final String name, currency; final BigDecimal usdPerUnit;
        final List<Operator> operators = new ArrayList<>();
        Country(int id, String name, String currency, String usdPerUnit) {
            this.id = id; this.name = name; this.currency = currency; this.usdPerUnit = new BigDecimal(usdPerUnit);
        }
    }

    /** An operator with its products; each product takes amounts between min and max (in the country's currency). */
    static final class Operator {
        final int id; final String name; final Country country;
        final Map<Integer, String> products = new LinkedHashMap<>();
        final BigDecimal min, max;
        Operator(Country country, int id, String name, String min, String max) {
            this.country = country; this.id = id; this.name = name;
            this.min = new BigDecimal(min); this.max = new BigDecimal(max);
            country.operators.add(this);
        }
    }

    static final class TopUp {
        final String number, amount; int status = PENDING;
        TopUp(String number, String amount) { this.number = number; this.amount = amount; }
    }

    private final String user, password;
    private BigDecimal balance;
    private final Map<Integer, Country> countries = new LinkedHashMap<>();
    private final Map<Integer, Operator> operators = new HashMap<>();
    private final Map<Integer, TopUp> topUps = new HashMap<>();
    private int nextTopUpId = 1001;
    private volatile boolean splitReplies;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public TopUpServer(int port, String user, String password, String balance) throws IOException {
        this.user = user;
        this.password = password;
        this.balance = new BigDecimal(balance);
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Country bd = country(1, "Bangladesh", "BDT", "0.0091");
        Operator op = new Operator(bd, 11, "Grameenphone", "10", "5000");
        op.products.put(111, "Airtime");
        op.products.put(112, "Internet bundle");
        op = new Operator(bd, 12, "Robi", "10", "3000");
        op.products.put(121, "Airtime");
        Country ng = country(2, "Nigeria", "NGN", "0.00065");
        op = new Operator(ng, 21, "MTN Nigeria", "100", "50000");
        op.products.put(211, "Airtime");
        op = new Operator(ng, 22, "Airtel Nigeria", "100", "20000");
        op.products.put(221, "Airtime");
        Country in = country(3, "India", "INR", "0.012");
        op = new Operator(in, 31, "Jio", "10", "2000");
        op.products.put(311, "Recharge");
        for (Country c : countries.values()) {
            for (Operator o : c.operators) operators.put(o.id, o);
        }
    }

    private Country country(int id, String name, String currency, String usdPerUnit) {
        Country c = new Country(id, name, currency, usdPerUnit);
        countries.put(id, c);
        return c;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** From now on each reply goes out in two writes, its first byte apart, as a network may deliver it. */
    public void splitReplies() {
        splitReplies = true;
    }

    /** Serves each connection on its own thread until close(). */
    public TopUpServer start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try {
                            serve(socket, socket.getInputStream());
                        } catch (IOException ignored) {
                        }
                    }, "topup-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "topup-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newNonce() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    /**
     * True when the first 6 bytes a client sent open a top-up session (a 0x10A or 0x10E request,
     * whose first record is the client id): a server that shares its TCP port with this one (the
     * switch stand-in) can tell these connections apart and hand them to serve(socket, in).
     */
    public static boolean startsTopUp(byte[] head) {
        int type = head.length < 6 ? -1 : ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        return (type == COUNTRIES || type == CHECK_STATUS) && head[4] == 0x03 && head[5] == 0x01;
    }

    /**
     * Serves one connection, reading from in: the socket's stream, or the stream a server that
     * accepted it and peeked at its first bytes has been reading. The challenge goes out first;
     * requests that come before its answer wait for it.
     */
    public void serve(Socket socket, InputStream in) {
        try (Socket s = socket) {
            s.setSoTimeout(IDLE_TIMEOUT_MS);
            OutputStream out = s.getOutputStream();
            String challenge = newNonce();
            String nonce = challenge;
            boolean loggedIn = false;
            List<Packet> held = new ArrayList<>();
            send(out, new Reply(CHALLENGE).text(HASH, challenge));
            while (true) {
                Packet p = Packet.read(in);
                if (p == null || p.type == LOGOUT) return;
                if (p.type == CHALLENGE_REPLY) {
                    if (!md5Hex(challenge + user + password).equals(p.text(HASH))) {
                        send(out, new Reply(LOGIN_FAILED));
                        return;
                    }
                    loggedIn = true;
                } else {
                    held.add(p);
                }
                if (!loggedIn) continue;
                for (Packet request : held) {
                    if (request.type == COUNTRIES) nonce = newNonce();
                    Reply reply = answer(request, nonce);
                    if (reply == null) return;
                    send(out, reply);
                    if (reply.type == LOGIN_FAILED) return;
                }
                held.clear();
            }
        } catch (IOException e) {
            // The app went away or stayed silent too long: the session ends.
        }
    }

    /** The reply to one request, or null for a type this service does not know (the connection closes). */
    Reply answer(Packet p, String nonce) {
        if (!user.equals(p.text(CLIENT_ID))) return new Reply(LOGIN_FAILED);
        boolean hashed = p.type == OPERATORS || p.type == AMOUNT || p.type == TOP_UP;
        if (hashed && !md5Hex(nonce + user + password).equals(p.text(HASH))) return new Reply(LOGIN_FAILED);
        switch (p.type) {
            case COUNTRIES: {
                Reply r = new Reply(0x20A).text(HASH, nonce);
                for (Country c : countries.values()) r.named(COUNTRY, c.id, c.name);
                return r;
            }
            case OPERATORS: {
                Country c = countries.get(p.number(COUNTRY_ID));
                Reply r = new Reply(0x20B).text(CURRENCY, c == null ? "" : c.currency);
                if (c != null) {
                    for (Operator o : c.operators) {
                        r.named(OPERATOR, o.id, o.name);
                        for (Map.Entry<Integer, String> product : o.products.entrySet()) {
                            r.named(PRODUCT, product.getKey(), product.getValue());
                        }
                    }
                }
                return r;
            }
            case AMOUNT:
                return quote(operators.get(p.number(OPERATOR_ID)), p.number(PRODUCT_ID), p.text(AMOUNT_VALUE));
            case TOP_UP:
                return topUp(operators.get(p.number(OPERATOR_ID)), p.text(NUMBER), p.text(AMOUNT_VALUE));
            case CHECK_STATUS: {
                Reply r = new Reply(0x20E);
                for (String id : p.texts(TOP_UP_ID)) {
                    TopUp t;
                    synchronized (this) {
                        t = topUps.get(parseId(id));
                        // The stand-in's delivery: a pending top-up has gone through by the time it is asked about.
                        if (t != null && t.status == PENDING) t.status = DONE;
                    }
                    int status = t == null ? FAILED : t.status;
                    r.text(TOP_UP_ID, id).text(STATUS, String.valueOf(status)).text(STATUS_TYPE, statusType(status))
                            .text(MESSAGE, t == null ? "Unknown top-up " + id
                                    : "Top-up of " + t.amount + " to " + t.number + " " + statusType(status));
                }
                return r;
            }
            default:
                return null;
        }
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String statusType(int status) {
        return status == DONE ? "delivered" : status == PENDING ? "pending" : "failed";
    }

    /** Cost in the account currency, or the code and message that refuse the amount. */
    private Reply quote(Operator o, int productId, String amountText) {
        Reply r = new Reply(0x20C);
        BigDecimal amount = parseAmount(amountText);
        String code, message;
        BigDecimal cost = BigDecimal.ZERO;
        if (o == null || !o.products.containsKey(productId)) {
            code = "-10"; message = "Unknown operator or product";
        } else if (amount == null) {
            code = "-10"; message = "Invalid amount: " + amountText;
        } else if (amount.compareTo(o.min) < 0) {
            code = "-8"; message = "Amount is too low, the least is " + o.min + " " + o.country.currency;
        } else if (amount.compareTo(o.max) > 0) {
            code = "-9"; message = "Amount is too high, the most is " + o.max + " " + o.country.currency;
        } else {
            cost = cost(o, amount);
            synchronized (this) {
                if (cost.compareTo(balance) > 0) {
                    code = "-2"; message = "Low balance: " + balance + " " + ACCOUNT_CURRENCY;
                } else {
                    code = "0"; message = "OK";
                }
            }
        }
        return r.text(RESULT_CODE, code).text(MESSAGE, message).text(COST, cost.toPlainString())
                .text(AMOUNT_VALUE, amountText).text(COST_CURRENCY, ACCOUNT_CURRENCY);
    }

    private static BigDecimal cost(Operator o, BigDecimal amount) {
        return amount.multiply(o.country.usdPerUnit).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal parseAmount(String text) {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Charges the account and books the top-up as pending; a refused one gets status failed and no id. */
    private synchronized Reply topUp(Operator o, String number, String amountText) {
        Reply r = new Reply(0x20D);
        BigDecimal amount = parseAmount(amountText);
        String digits = number.replaceAll("\\D", "");
        String refusal = null;
        if (o == null || amount == null || amount.compareTo(o.min) < 0 || amount.compareTo(o.max) > 0) {
            refusal = "Invalid operator or amount";
        } else if (digits.length() < 6) {
            refusal = "Invalid mobile number: " + number;
        } else if (cost(o, amount).compareTo(balance) > 0) {
            refusal = "Low balance: " + balance + " " + ACCOUNT_CURRENCY;
        }
        if (refusal != null) {
            return r.text(TOP_UP_ID, "0").text(STATUS, String.valueOf(FAILED)).text(STATUS_TYPE, "failed")
                    .text(MESSAGE, refusal);
        }
        balance = balance.subtract(cost(o, amount));
        int id = nextTopUpId++;
        topUps.put(id, new TopUp(digits, amountText + " " + o.country.currency));
        return r.text(TOP_UP_ID, String.valueOf(id)).text(STATUS, String.valueOf(PENDING)).text(STATUS_TYPE, "pending")
                .text(MESSAGE, "Top-up " + id + " of " + amountText + " " + o.country.currency + " to " + digits
                        + " (" + o.name + ") is being processed");
    }

    private void send(OutputStream out, Reply reply) throws IOException {
        byte[] bytes = reply.bytes();
        int first = splitReplies ? 1 : bytes.length;
        out.write(bytes, 0, first);
        out.flush();
        if (first < bytes.length) {
            LockSupport.parkNanos(50_000_000L);
            out.write(bytes, first, bytes.length - first);
            out.flush();
        }
    }

    /** One packet as read: its type and its records in order. */
    static final class Packet {
        final int type;
        final List<int[]> tags = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        Packet(int type) { this.type = type; }

        /** Null at end of stream. */
        static Packet read(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            int type;
            try {
                type = in.readUnsignedShort();
            } catch (java.io.EOFException | SocketException e) {
                return null;
            }
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            Packet p = new Packet(type);
            int i = 0;
            while (i + 4 <= body.length) {
                int tag = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
                int length = ((body[i + 2] & 0xFF) << 8) | (body[i + 3] & 0xFF);
                i += 4;
                if (length > body.length - i) break;
                p.tags.add(new int[]{tag});
                p.values.add(java.util.Arrays.copyOfRange(body, i, i + length));
                i += length;
            }
            return p;
        }

        String text(int tag) {
            List<String> all = texts(tag);
            return all.isEmpty() ? "" : all.get(0);
        }

        List<String> texts(int tag) {
            List<String> all = new ArrayList<>();
            for (int k = 0; k < tags.size(); k++) {
                if (tags.get(k)[0] == tag) all.add(new String(values.get(k), StandardCharsets.UTF_8));
            }
            return all;
        }

        /** A number sent as 2 or 4 big-endian bytes; -1 when the record is missing. */
        int number(int tag) {
            for (int k = 0; k < tags.size(); k++) {
                if (tags.get(k)[0] != tag) continue;
                int n = 0;
                for (byte b : values.get(k)) n = (n << 8) | (b & 0xFF);
                return n;
            }
            return -1;
        }
    }

    /** A reply being built: its type and records. */
    static final class Reply {
        final int type;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Reply(int type) { this.type = type; }

        Reply text(int tag, String value) {
            return record(tag, value.getBytes(StandardCharsets.UTF_8));
        }

        /** A 2-byte id followed by the name, as countries, operators and products are sent. */
        Reply named(int tag, int id, String name) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            byte[] value = new byte[2 + text.length];
            value[0] = (byte) (id >>> 8);
            value[1] = (byte) id;
            System.arraycopy(text, 0, value, 2, text.length);
            return record(tag, value);
        }

        private Reply record(int tag, byte[] value) {
            short2(body, tag);
            short2(body, value.length);
            body.write(value, 0, value.length);
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            short2(out, type);
            short2(out, body.size());
            byte[] records = body.toByteArray();
            out.write(records, 0, records.length);
            return out.toByteArray();
        }

        private static void short2(ByteArrayOutputStream out, int value) {
            out.write((value >>> 8) & 0xFF);
            out.write(value & 0xFF);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: TopUpServer <port> <user> <password> [balance in USD, default 100]");
            System.exit(2);
        }
        TopUpServer server = new TopUpServer(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? args[3] : "100").start();
        System.out.println("top-up stand-in on 127.0.0.1:" + server.getPort() + " for " + args[1]);
        Thread.currentThread().join();
    }
}

package mobilemoney;

import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyProtocol;
import com.elvalio.itelmobiledialer.mobilemoney.RequestBuilder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * STAND-IN for the operator's mobile money payment service, which can't be had here: a plain
 * server on 127.0.0.1 that lets the app's mobile money screens run. It speaks the protocol of
 * {@link RequestBuilder} (the same tags and framing the app uses), holds one account with a
 * balance, and answers each request from its input, with one reply per request, each in one write:
 * <ul>
 * <li>login: no nonce gives a challenge (status "6" and a nonce); a nonce it did not give gives
 * "0"; the right hash of nonce + user + password gives "1" with the nonce and the countries, a
 * wrong one the login failure;</li>
 * <li>service types of a country, amount check, status query: answered when the nonce and hash
 * are right; a missing or stale nonce gets a new challenge, a wrong hash the login failure;</li>
 * <li>amount check: costs computed from the amount (a fee of 2 %, an SMS cost when a notification
 * number is given) and a transaction key; amounts under 1 or over 1000, amounts that are not
 * numbers and totals over the balance are refused with their codes (-8, -9, -10, -2);</li>
 * <li>transaction (carrying the key of the amount reply): done (1) under 500, pending (2) from 500
 * on; a pending transfer is final (done) when its status is next asked.</li>
 * </ul>
 * Start: {@code java -cp target/classes mobilemoney.MobileMoneyServer [port [user [password]]]}.
 */
public class MobileMoneyServer implements Closeable {

    public static final double MIN_AMOUNT = 1, MAX_AMOUNT = 1000, REVIEW_AMOUNT = 500;
    public static final double FEE_RATE = 0.02, SMS_COST = 0.25;
    private static final String[][] COUNTRIES = {{"1", "Kenya", "KES"}, {"2", "Ghana", "GHS"}, {"3", "Uganda", "UGX"}};
    private static final String[][] SERVICES = {{"Mobile wallet", "Personal", "Business"}, {"Bank deposit", "Savings", "Current"}};

    private final ServerSocket serverSocket;
    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private double balance = 5000;
    private int nextTransactionId = 1001;
    private volatile boolean splitReplies;
    /** Transaction id to its status: 1 done, 2 pending. */
    private final Map<String, Integer> transactions = new HashMap<>();

    public MobileMoneyServer(int port, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        this.user = user;
        this.password = password;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** From now on each reply goes out in two writes, its first byte apart, as a network may deliver it. */
    public void splitReplies() {
        splitReplies = true;
    }

    public synchronized double getBalance() {
        return balance;
    }

    public MobileMoneyServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket), "mobile-money-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mobile-money-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /** The state of one connection: the login nonce and the transaction keys of its amount replies. */
    private static class Session {
        String nonce = "";
        final Map<String, Map<Integer, List<String>>> quotes = new HashMap<>();
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int length = MobileMoneyProtocol.readUnsignedShort(header, 2);
                if (length < 4) {
                    return;
                }
                byte[] message = new byte[length];
                System.arraycopy(header, 0, message, 0, 4);
                in.readFully(message, 4, length - 4);
                byte[] reply = answer(session, MobileMoneyProtocol.readUnsignedShort(header, 0), fields(message));
                if (reply == null) {
                    return;
                }
                RequestBuilder.encodePacket(reply);
                int first = splitReplies ? 1 : reply.length;
                out.write(reply, 0, first);
                out.flush();
                if (first < reply.length) {
                    LockSupport.parkNanos(50_000_000L);
                    out.write(reply, first, reply.length - first);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    static Map<Integer, List<String>> fields(byte[] message) {
        Map<Integer, List<String>> fields = new HashMap<>();
        int offset = 4;
        while (offset + 4 <= message.length) {
            int tag = MobileMoneyProtocol.readUnsignedShort(message, offset);
            int length = MobileMoneyProtocol.readUnsignedShort(message, offset + 2);
            offset += 4;
            if (length > message.length - offset) {
                break;
            }
            String value = new String(MobileMoneyProtocol.copyBytes(message, offset, length), StandardCharsets.UTF_8);
            fields.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
            offset += length;
        }
        return fields;
    }

    private static String get(Map<Integer, List<String>> fields, int tag) {
        List<String> values = fields.get(tag);
        return values == null ? "" : values.get(0);
    }

    private synchronized byte[] answer(Session session, int type, Map<Integer, List<String>> request) {
        String nonce = get(request, RequestBuilder.TAG_NONCE);
        switch (type) {
            case RequestBuilder.COUNTRY_LIST_REQUEST:
                if (session.nonce.isEmpty()) {
                    session.nonce = newNonce();
                }
                return withCountries(RequestBuilder.COUNTRY_LIST_RESPONSE, RequestBuilder.TAG_NONCE, session.nonce);
            case RequestBuilder.LOGIN_REQUEST:
                if (nonce.isEmpty()) {
                    return challenge(session);
                }
                if (!nonce.equals(session.nonce)) {
                    session.nonce = "";
                    return RequestBuilder.message(RequestBuilder.LOGIN_RESPONSE, RequestBuilder.TAG_LOGIN_STATUS, "0");
                }
                if (!authentic(request, nonce)) {
                    return RequestBuilder.message(RequestBuilder.LOGIN_FAILED);
                }
                return withCountries(RequestBuilder.LOGIN_RESPONSE, RequestBuilder.TAG_NONCE, nonce,
                        RequestBuilder.TAG_LOGIN_STATUS, "1");
            case RequestBuilder.SERVICE_TYPE_REQUEST:
            case RequestBuilder.AMOUNT_REQUEST:
            case RequestBuilder.STATUS_REQUEST:
                if (nonce.isEmpty() || !nonce.equals(session.nonce)) {
                    return challenge(session);
                }
                if (!authentic(request, nonce)) {
                    return RequestBuilder.message(RequestBuilder.LOGIN_FAILED);
                }
                if (type == RequestBuilder.SERVICE_TYPE_REQUEST) {
                    return serviceTypes(get(request, RequestBuilder.TAG_COUNTRY_ID));
                }
                return type == RequestBuilder.AMOUNT_REQUEST ? amount(session, request) : status(request);
            case RequestBuilder.TRANSACTION_REQUEST:
                Map<Integer, List<String>> quote = session.quotes.remove(nonce);
                if (quote == null) {
                    return RequestBuilder.message(RequestBuilder.TRANSACTION_RESPONSE, RequestBuilder.TAG_TRANSACTION_ID, "",
                            RequestBuilder.TAG_CODE, "0", RequestBuilder.TAG_MESSAGE, "Unknown transaction key");
                }
                if (!authentic(request, nonce)) {
                    return RequestBuilder.message(RequestBuilder.LOGIN_FAILED);
                }
                return transaction(quote, request);
            default:
                return null;
        }
    }

    private boolean authentic(Map<Integer, List<String>> request, String nonce) {
        return user.equals(get(request, RequestBuilder.TAG_USER))
                && RequestBuilder.hash(nonce, user, password).equals(get(request, RequestBuilder.TAG_PASSWORD));
    }

    private String newNonce() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private byte[] challenge(Session session) {
        session.nonce = newNonce();
        return RequestBuilder.message(RequestBuilder.LOGIN_RESPONSE, RequestBuilder.TAG_NONCE, session.nonce,
                RequestBuilder.TAG_LOGIN_STATUS, "6");
    }

    private static byte[] withCountries(int type, Object... head) {
        List<Object> fields = new ArrayList<>(List.of(head));
        for (String[] country : COUNTRIES) {
            fields.addAll(List.of(RequestBuilder.TAG_COUNTRY_ID, country[0], RequestBuilder.TAG_COUNTRY_NAME, country[1]));
        }
        return RequestBuilder.message(type, fields.toArray());
    }

    private static String currency(String countryId) {
        for (String[] country : COUNTRIES) {
            if (country[0].equals(countryId)) {
                return country[2];
            }
        }
        return "";
    }

    private static byte[] serviceTypes(String countryId) {
        List<Object> fields = new ArrayList<>(List.of(RequestBuilder.TAG_CURRENCY, currency(countryId)));
        if (!currency(countryId).isEmpty()) {
            for (String[] service : SERVICES) {
                fields.addAll(List.of(RequestBuilder.TAG_TRANSACTION_TYPE, service[0]));
                for (int i = 1; i < service.length; i++) {
                    fields.addAll(List.of(RequestBuilder.TAG_ACCOUNT_TYPE, service[i]));
                }
            }
        }
        return RequestBuilder.message(RequestBuilder.SERVICE_TYPE_RESPONSE, fields.toArray());
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private byte[] amountReply(String code, String message, String smsCost, String totalCost, String key) {
        return RequestBuilder.message(RequestBuilder.AMOUNT_RESPONSE, RequestBuilder.TAG_CODE, code,
                RequestBuilder.TAG_MESSAGE, message, RequestBuilder.TAG_SMS_COST, smsCost,
                RequestBuilder.TAG_TOTAL_COST, totalCost, RequestBuilder.TAG_NONCE, key);
    }

    private byte[] amount(Session session, Map<Integer, List<String>> request) {
        double amount;
        try {
            amount = Double.parseDouble(get(request, RequestBuilder.TAG_AMOUNT));
        } catch (NumberFormatException e) {
            return amountReply("-10", "Invalid amount", "", "", "");
        }
        String currency = currency(get(request, RequestBuilder.TAG_COUNTRY_ID));
        if (amount < MIN_AMOUNT) {
            return amountReply("-8", "The amount is below the minimum of " + money(MIN_AMOUNT) + " " + currency, "", "", "");
        }
        if (amount > MAX_AMOUNT) {
            return amountReply("-9", "The amount is above the limit of " + money(MAX_AMOUNT) + " " + currency, "", "", "");
        }
        double sms = get(request, RequestBuilder.TAG_NOTIFICATION_NUMBER).isEmpty() ? 0 : SMS_COST;
        double total = amount + amount * FEE_RATE + sms;
        if (total > balance) {
            return amountReply("-2", "Your balance of " + money(balance) + " does not cover " + money(total), "", "", "");
        }
        String key = newNonce();
        session.quotes.put(key, request);
        return amountReply("0", "Sending " + money(amount) + " " + currency + " costs " + money(total) + " in all",
                money(sms), money(total), key);
    }

    private byte[] transaction(Map<Integer, List<String>> quote, Map<Integer, List<String>> request) {
        double amount = Double.parseDouble(get(quote, RequestBuilder.TAG_AMOUNT));
        double sms = get(quote, RequestBuilder.TAG_NOTIFICATION_NUMBER).isEmpty() ? 0 : SMS_COST;
        double total = amount + amount * FEE_RATE + sms;
        if (total > balance) {
            return RequestBuilder.message(RequestBuilder.TRANSACTION_RESPONSE, RequestBuilder.TAG_TRANSACTION_ID, "",
                    RequestBuilder.TAG_CODE, "0", RequestBuilder.TAG_MESSAGE, "Your balance is too low");
        }
        balance -= total;
        String id = String.valueOf(nextTransactionId++);
        int status = amount >= REVIEW_AMOUNT ? 2 : 1;
        transactions.put(id, status);
        String to = get(request, RequestBuilder.TAG_ACCOUNT_NUMBER);
        return RequestBuilder.message(RequestBuilder.TRANSACTION_RESPONSE, RequestBuilder.TAG_TRANSACTION_ID, id,
                RequestBuilder.TAG_CODE, String.valueOf(status), RequestBuilder.TAG_MESSAGE,
                (status == 1 ? "Sent " : "Under review: ") + money(amount) + " to " + to + " (transaction " + id + ")");
    }

    private byte[] status(Map<Integer, List<String>> request) {
        List<Object> fields = new ArrayList<>();
        List<String> ids = request.getOrDefault(RequestBuilder.TAG_TRANSACTION_ID, new ArrayList<>());
        for (String id : ids) {
            Integer status = transactions.get(id);
            if (status != null && status == 2) {
                transactions.put(id, 1);
            }
            String code = status == null ? "0" : "1";
            fields.addAll(List.of(RequestBuilder.TAG_TRANSACTION_ID, id, RequestBuilder.TAG_CODE, code,
                    RequestBuilder.TAG_MESSAGE, status == null ? "Unknown transaction" : "Done"));
        }
        return RequestBuilder.message(RequestBuilder.STATUS_RESPONSE, fields.toArray());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9099;
        String user = args.length > 1 ? args[1] : "user";
        String password = args.length > 2 ? args[2] : "password";
        MobileMoneyServer server = new MobileMoneyServer(port, user, password).start();
        System.out.println("Mobile money stand-in on 127.0.0.1:" + server.getPort() + " for account " + user);
        Thread.currentThread().join();
    }
}

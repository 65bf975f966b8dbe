/*
 * A SIP client that runs over one of several transports, chosen by the signalling extension in the
 * server info. DialerService builds it and calls start, which reads the saved account, sets the
 * static current and serverAddress, opens the transport and starts the registration thread, plus
 * the subscription thread when IM is on; stop undoes all of this. Outgoing text goes from
 * request() or response() to send and then sendPacket, which adds the header layer when a header
 * is configured; incoming data comes back through processPacket, which strips that layer, or
 * through processData, and processMessage then dispatches SMS replies, SIP responses and SIP
 * requests. One SipCall holds the single call, with callState and activeCalls as its public
 * mirror, and the media is handed to app.media.CallMedia at ringing, answer and end.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec120;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec126;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec127;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec2;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Md5Hex;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;

import app.logging.AppLogger;
import db.ChatDatabase;
import signalling.socket.QuicSocketManager;
import signalling.socket.RtmpSocketManager;
import signalling.socket.TcpSignallingSocketManager;
import signalling.socket.TcpSocketManager;
import signalling.socket.TlsSignallingSocketManager;
import signalling.socket.TlsSocketManager;
import signalling.socket.UdpSignallingSocketManager;

/**
 * The SIP user agent: registration with the switch and its renewal, keep-alive, the balance,
 * calls (INVITE / ringing / answer / ACK / BYE / CANCEL, DTMF), presence, SMS and the
 * obfuscation layer that every transport shares. One instance runs at a time, owned by
 * DialerService. The static accessors getStunInfo() (and its older names) give the current
 * server info.
 */
public class SIPProvider {
    // ---- state read across the app ----
    public static volatile boolean active;
    /**
     * Static so that screens read them without the instance, and volatile because the receive,
     * registration and UI threads all touch them. stop does not reset balance, currency, codecType
     * or receivedBytes, so a new provider starts with the last values.
     */
    public static volatile boolean isRunning;
    public static volatile boolean registrationPaused;
    public static volatile boolean registered;
    public static volatile boolean imRegistered;
    public static volatile boolean signupAllowed;
    public static volatile CallState callState = CallState.READY;
    public static volatile String balance = "0";
    public static volatile String currency = "";
    public static volatile int codecType;
    public static volatile long receivedBytes;
    /** The switch's address; every transport sends to it and writes it when it connects. */
    public static volatile InetSocketAddress serverAddress;

    /**
     * One StunInfo for the process, loaded by StunProvider before start; every getter below
     * returns this same object.
     */
    private static final StunInfo stunInfo = new StunInfo();
    /**
     * Set in start and cleared in stop only if it is still this instance, so a late stop of an old
     * provider doesn't hide the new one.
     */
    private static volatile SIPProvider current;

    // ---- what the transports, SMS, presence and media read ----
    public DialerService service;
    public Context context;
    public ChatDatabase database;
    /** The active transport: the handle passed back to sendPacket. */
    public Object socket;
    /**
     * 1 while a call is set up or live, 0 after endCall.
     */
    public volatile int activeCalls;
    /**
     * Placeholders with a starting capacity until readCredentials, sendRegister and the REGISTER
     * 200 replace them with the username, the last Authorization value and the
     * P-Asserted-Identity.
     */
    public ByteArray toUser = new ByteArray(64), fromUser = new ByteArray(64), authData = new ByteArray(256),
            assertedIdentity = new ByteArray(64);
    /**
     * owner holds the operator code from op_code.
     */
    public String userName = "", password = "", owner = "", imei = "";
    /** The RTP socket of the current call (bound to a local port named in the SDP). */
    public volatile DatagramSocket mediaSocket;
    /** Where the RTP of the current call goes: the peer's SDP address, then the source of its packets. */
    public volatile InetSocketAddress remoteMediaAddress;
    /**
     * mediaSuspended is true from stopMedia until startMedia; playbackPaused is set by the call
     * screen's sound commands.
     */
    public volatile boolean mediaSuspended, playbackPaused;
    public int mediaPadding, mediaEncryptionMode;
    public PacketCodec2 codec119 = new PacketCodec2(), codec121 = new PacketCodec2(), codec122 = new PacketCodec2(),
            codec123 = new PacketCodec2(), codec124 = new PacketCodec2(), codec125 = new PacketCodec2();
    public PacketCodec120 codec120 = new PacketCodec120();
    public PacketCodec126 codec126 = new PacketCodec126();
    public PacketCodec127 codec127 = new PacketCodec127();

    /**
     * One Random serves the tokens, the header bytes and the padding.
     */
    private final Random random = new Random();
    private RegistrationThread registrationThread;
    private SubscriptionThread subscriptionThread;
    private final SmsSender smsSender = new SmsSender(this);
    private InCallRetransmissionThread retransmission;
    /**
     * Reused for every call through reset; active tells whether it holds one.
     */
    private final SipCall call = new SipCall();
    /**
     * Fixed for the life of the instance: every REGISTER reuses this Call-ID and From tag with a
     * CSeq that goes up by one each time, so all refreshes belong to one registration; a new
     * provider starts a new one.
     */
    private final String regCallId = randomToken(16);
    private final String regTag = randomToken(8);
    private int regCseq = 1;
    /**
     * Taken from the last 401/407 challenge; while nonce is null, REGISTER and INVITE go out
     * without Authorization.
     */
    private String realm, nonce;
    private int authAttempts;
    /**
     * The kind of the latest sign-up request, passed to onSignupReply with the MESSAGE answer; a
     * newer request overwrites it.
     */
    private volatile String signupKind = "";

    public SIPProvider(DialerService service) {
        // Only stores references; nothing opens until start.
        this.service = service;
        this.context = service;
        this.database = ChatDatabase.getInstance(service);
    }

    // ---- the server info under its several names ----
    public static StunInfo getStunInfo() {
        // getConfig and getSettings return this same object.
        return stunInfo;
    }

    public static StunInfo getConfig() {
        return stunInfo;
    }

    public static StunInfo getSettings() {
        return stunInfo;
    }

    /** The running provider, or null. */
    public static SIPProvider getProvider() {
        return current;
    }

    /**
     * Empty when no provider runs or the package lookup fails; it goes into every User-Agent
     * header.
     */
    public static String getVersion() {
        SIPProvider p = current;
        try {
            return p == null ? "" : p.context.getPackageManager().getPackageInfo(p.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The fixed bytes at the start of a frame header: the server info's HEADER. */
    public static byte[] getHeaderBytes() {
        return stunInfo.HEADER.getBytes();
    }

    public static byte[] getTcpHeaderPrefix() {
        // The TCP and TLS transports use the same prefix.
        return getHeaderBytes();
    }

    public static byte[] getTlsHeaderPrefix() {
        return getHeaderBytes();
    }

    // ---- life cycle ----

    /** Reads the credentials, opens the transport the server info names and starts registering. */
    public synchronized void start() {
        // The credentials, current and the running flags are all set before any thread starts.
        readCredentials();
        current = this;
        active = true;
        isRunning = true;
        // serverAddress keeps its earlier value when the server info has no valid switch address.
        if (!stunInfo.invalidSwitchIpAndPort()) {
            serverAddress = new InetSocketAddress(stunInfo.SWITCH_IP.toString(), stunInfo.SWITCH_PORT);
        }
        socket = openTransport(stunInfo.getCurrentSignalingExtension());
        // Constructed here; makeCall, acceptCall and hangup start retransmissions through it, and
        // stop ends it only if it is alive.
        retransmission = new InCallRetransmissionThread(this);
        registrationThread = new RegistrationThread(this, userName);
        registrationThread.start();
        // Presence subscriptions run only when the server info enables IM.
        if (stunInfo.IM) {
            subscriptionThread = new SubscriptionThread(this);
            subscriptionThread.start();
        }
    }

    /**
     * The transport of a signalling extension: "0" and "1xx" plain UDP, "2xx" QUIC-framed UDP,
     * "3xx" TLS-framed TCP, "4xx" MQTT-framed TCP, "5xx" framed TCP, "6xx" pseudo-TLS, "7xx"
     * RTMP-framed TCP.
     */
    private Object openTransport(String extension) {
        // Only the first character counts: "512" and "5" both give framed TCP, and an empty
        // extension or any unlisted digit falls back to UDP. Every manager except QUIC gets
        // resume() before it is returned.
        switch (extension.isEmpty() ? '0' : extension.charAt(0)) {
            case '2':
                return new QuicSocketManager(this);
            case '3': {
                TlsSignallingSocketManager m = new TlsSignallingSocketManager(this);
                m.resume();
                return m;
            }
            case '4': {
                TcpSocketManager m = new TcpSocketManager(this);
                m.resume();
                return m;
            }
            case '5': {
                TcpSignallingSocketManager m = new TcpSignallingSocketManager(this);
                m.resume();
                return m;
            }
            case '6': {
                TlsSocketManager m = new TlsSocketManager(this);
                m.resume();
                return m;
            }
            case '7': {
                RtmpSocketManager m = new RtmpSocketManager(this);
                m.resume();
                return m;
            }
            default: {
                UdpSignallingSocketManager m = new UdpSignallingSocketManager(this);
                m.resume();
                return m;
            }
        }
    }

    private static void closeTransport(Object transport) {
        // Null and any object of another class do nothing.
        if (transport instanceof UdpSignallingSocketManager) {
            ((UdpSignallingSocketManager) transport).stop();
        } else if (transport instanceof QuicSocketManager) {
            ((QuicSocketManager) transport).close();
        } else if (transport instanceof TcpSignallingSocketManager) {
            ((TcpSignallingSocketManager) transport).stop();
        } else if (transport instanceof TlsSignallingSocketManager) {
            ((TlsSignallingSocketManager) transport).stop();
        } else if (transport instanceof TlsSocketManager) {
            ((TlsSocketManager) transport).close();
        } else if (transport instanceof TcpSocketManager) {
            ((TcpSocketManager) transport).close();
        } else if (transport instanceof RtmpSocketManager) {
            ((RtmpSocketManager) transport).close();
        }
    }

    public synchronized void stop() {
        // A live call is ended locally with the status "stopped", so the call log gets its row
        // before the threads and the transport close.
        if (call.active) {
            endCall("stopped");
        }
        active = false;
        if (registrationThread != null) {
            registrationThread.shutdown();
        }
        if (subscriptionThread != null) {
            subscriptionThread.stopThread();
        }
        if (retransmission != null && retransmission.isAlive()) {
            retransmission.terminate();
        }
        closeTransport(socket);
        registered = false;
        imRegistered = false;
        isRunning = false;
        if (current == this) {
            current = null;
        }
    }

    public void pauseRegistration() {
        // The flag is static and outlives this instance; only resumeRegistration clears it.
        registrationPaused = true;
        if (registrationThread != null) {
            registrationThread.pause();
        }
    }

    /** The account as Settings saved it, and the values built from it. */
    private void readCredentials() {
        // The same private file DialerService writes; op_code becomes owner.
        android.content.SharedPreferences prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
        owner = prefs.getString("op_code", "");
        toUser = new ByteArray(userName);
        fromUser = new ByteArray(userName);
    }

    /** Settings asks for a new registration: with the saved account, on a fresh challenge. */
    public void resumeRegistration() {
        // Fresh credentials, and dropping the nonce makes the next REGISTER go without
        // Authorization, so the switch challenges again and the new password is used.
        readCredentials();
        nonce = null;
        registrationPaused = false;
        if (registrationThread != null) {
            registrationThread.resumeRegistration();
        }
    }

    // ---- sending ----

    /** Sends one message through the given transport, with the body obfuscation when the header is set. */
    public void sendPacket(Object transport, ByteArray data, InetSocketAddress to) {
        // Nothing is sent without a destination or with empty data. Only the UDP and QUIC managers
        // take the address; the stream transports ignore it.
        if (to == null || data.isEmpty()) {
            return;
        }
        // Sized at twice the data plus 400 bytes, for what addHeader adds in place.
        ByteArray out = new ByteArray(data.length * 2 + 400);
        out.copy(data);
        if (stunInfo.getHeaderLength() > 0) {
            addHeader(out);
        }
        try {
            if (transport instanceof UdpSignallingSocketManager) {
                ((UdpSignallingSocketManager) transport).send(out, to);
            } else if (transport instanceof QuicSocketManager) {
                ((QuicSocketManager) transport).send(out, to);
            } else if (transport instanceof TcpSignallingSocketManager) {
                ((TcpSignallingSocketManager) transport).send(out);
            } else if (transport instanceof TlsSignallingSocketManager) {
                ((TlsSignallingSocketManager) transport).send(out);
            } else if (transport instanceof TlsSocketManager) {
                ((TlsSocketManager) transport).send(out);
            } else if (transport instanceof TcpSocketManager) {
                ((TcpSocketManager) transport).send(out);
            } else if (transport instanceof RtmpSocketManager) {
                ((RtmpSocketManager) transport).send(out);
            }
        } catch (Exception e) {
            AppLogger.log.warn("send failed: %s", e);
        }
    }

    private void send(String text) {
        // Every SIP text goes to serverAddress over the active transport.
        sendPacket(socket, new ByteArray(text), serverAddress);
    }

    /**
     * The body obfuscation (see PingingTcpRecvThread): with useXorEncoding, H
     * random bytes in 1..135 XOR the message; otherwise encodeMessage, then HEADER, then random
     * padding.
     */
    void addHeader(ByteArray msg) {
        int h = stunInfo.getHeaderLength();
        ByteArray rnd = new ByteArray(h);
        if (stunInfo.useXorEncoding) {
            // XOR mode: h random key bytes, each in 1..135 so never zero, go in front, and every
            // later byte i is XOR-ed with key byte i % h. E.g. with h = 4, byte 4 uses key byte 0,
            // byte 5 key byte 1, byte 9 key byte 1. No padding is added in this mode.
            for (int i = 0; i < h; i++) {
                rnd.appendByte(random.nextInt(135) + 1);
            }
            msg.prepend(rnd);
            for (int i = h; i < msg.length; i++) {
                msg.arr[msg.offset + i] ^= msg.arr[msg.offset + (i % h)];
            }
        } else {
            // Wrap mode: encodeMessage replaces the text with a 2-byte length and the wrapped
            // bytes, HEADER goes in front, byte 3 becomes a random value in 0xB0..0xBE when h > 3,
            // and 0..99 random bytes follow. The length prefix is what lets the receiver ignore
            // that padding.
            encodeMessage(msg);
            msg.prepend(stunInfo.HEADER);
            if (h > 3) {
                msg.arr[msg.offset + 3] = (byte) (random.nextInt(15) + 0xB0);
            }
            int pad = random.nextInt(100);
            for (int i = 0; i < pad; i++) {
                msg.appendByte(random.nextInt(256));
            }
        }
    }

    /**
     * Wraps the message in place with PacketCodec (keyed by HEADER) and puts the wrapped length
     * in front as two bytes, so that padding may follow it.
     */
    public void encodeMessage(ByteArray msg) {
        // The work buffer has 270 bytes beyond the message for what wrap adds.
        byte[] buf = new byte[msg.length + 270];
        System.arraycopy(msg.arr, msg.offset, buf, 0, msg.length);
        int end = PacketCodec.wrap(buf, 0, msg.length, getHeaderBytes());
        msg.reset();
        // When wrap returns 0 or less, msg stays empty. E.g. end = 300 gives the bytes 0x01 0x2C
        // followed by 300 wrapped bytes.
        if (end > 0) {
            msg.appendByte(end >> 8).appendByte(end).append(buf, 0, end);
        }
    }

    /**
     * Undoes addHeader in place. A message that does not unwrap is emptied, so it is dropped.
     */
    public void stripHeader(ByteArray msg) {
        int h = stunInfo.getHeaderLength();
        // A message of h bytes or fewer can't hold any content and is dropped.
        if (msg.length <= h) {
            msg.length = 0;
            return;
        }
        if (stunInfo.useXorEncoding) {
            // XOR with the same key byte restores each byte, then the key bytes are skipped.
            for (int i = h; i < msg.length; i++) {
                msg.arr[msg.offset + i] ^= msg.arr[msg.offset + (i % h)];
            }
            msg.offset += h;
            msg.length -= h;
            return;
        }
        // Decodes what follows the h header bytes. The plain text starts 2 bytes further on, after
        // the length prefix, and setting length to n cuts off any padding.
        int n = decodeMessage(msg.arr, msg.offset + h, msg.length - h, getHeaderBytes());
        if (n < 0) {
            msg.length = 0;
        } else {
            msg.offset += h + 2;
            msg.length = n;
        }
    }

    /**
     * Reverses encodeMessage on buf[off..off+len): restores the four bytes wrap saved at the end
     * and unwraps; returns the plain length (the plain bytes start at off+2), or -1.
     */
    static int decodeMessage(byte[] buf, int off, int len, byte[] key) {
        // The shortest accepted input is the 2-byte length plus 9 wrapped bytes.
        if (len < 2 + 9) {
            return -1;
        }
        // wrapped is the prefix written by encodeMessage; it must fit inside what arrived, so
        // trailing padding is allowed but a cut-short message is rejected.
        int wrapped = ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
        int s = off + 2;
        if (wrapped < 9 || wrapped > len - 2) {
            return -1;
        }
        // Two positions are stored XOR-ed in the first four bytes: p1 = b0 ^ b2 and p2 = b1 ^ b3.
        // E.g. the bytes 0x13 0x21 0x10 0x24 give p1 = 3 and p2 = 5.
        int p1 = (buf[s] ^ buf[s + 2]) & 0xFF;
        int p2 = (buf[s + 1] ^ buf[s + 3]) & 0xFF;
        int tail = s + wrapped - 4;
        // The two positions must differ, be at least 2, and lie before the last four wrapped
        // bytes.
        if (p1 < 2 || p2 < 2 || p1 == p2 || p1 >= wrapped - 4 || p2 >= wrapped - 4) {
            return -1;
        }
        int v = ((buf[s + p1] & 0xFF) << 8) | (buf[s + p2] & 0xFF);
        // v is read big-endian from positions p1 and p2. It must be in 5..254, greater than both
        // positions and less than wrapped - 4; any other value means the input is not a wrapped
        // message.
        if (v < 5 || v > 254 || p1 >= v || p2 >= v || v >= wrapped - 4) {
            return -1;
        }
        // The four bytes saved at the end go back to positions 0, 1, p1 and p2, in that order,
        // before unwrap runs on the first wrapped - 4 bytes.
        buf[s] = buf[tail];
        buf[s + 1] = buf[tail + 1];
        buf[s + p1] = buf[tail + 2];
        buf[s + p2] = buf[tail + 3];
        int end = PacketCodec.unwrap(buf, s, wrapped - 4, v, key);
        // unwrap returns an end offset, which becomes a length counted from s.
        return end < 0 ? -1 : end - s;
    }

    // ---- receiving ----

    /** A datagram from the switch: strip the obfuscation, then handle it. */
    public void processPacket(ByteArray data, InetSocketAddress from) {
        if (stunInfo.getHeaderLength() > 0) {
            // With no header configured, datagrams are handled exactly as they arrive.
            stripHeader(data);
        }
        processMessage(data);
    }

    /** Data gathered by SipBufferAppender. */
    public void processData(ByteArray data) {
        // Goes straight to processMessage; stripHeader is not applied here.
        processMessage(data);
    }

    /** One message from the switch: a binary SMS reply (status 0x04xx) or SIP text. */
    public void processMessage(ByteArray data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Counts every non-empty message, SMS replies included, after the header layer has been
        // removed.
        receivedBytes += data.length;
        // A first byte of 0x04 marks a binary SMS reply; SIP text starts with a method name or
        // "SIP/2.0", so it never begins with that byte.
        if ((data.arr[data.offset] & 0xFF) == 0x04) {
            onSmsReply(data);
            return;
        }
        // Unparsable text is dropped, and an exception in a handler is logged so it never reaches
        // the caller.
        SipMessage m = SipMessage.parse(data.toString());
        if (m == null) {
            return;
        }
        try {
            if (m.isResponse()) {
                onResponse(m);
            } else {
                onRequest(m);
            }
        } catch (Exception e) {
            AppLogger.log.warn("bad message: %s", e);
        }
    }

    void onSmsReply(ByteArray data) {
        smsSender.handleResponse(data);
    }

    /** Sends a text through the switch (SmsSender's binary layout, 3 tries). */
    public void sendSms(String number, String text) {
        smsSender.sendSms(number, text);
    }

    private void onResponse(SipMessage m) {
        // Responses are routed by their CSeq method; only INVITE responses are also matched
        // against the call's Call-ID.
        String method = m.cseqMethod();
        int code = m.status;
        if (method.equals("REGISTER")) {
            onRegisterResponse(m);
        } else if (method.equals("INVITE")) {
            onInviteResponse(m);
        } else if (method.equals("BYE") || method.equals("CANCEL")) {
            // Any BYE or CANCEL answer stops the disconnect retransmission.
            if (retransmission != null) {
                retransmission.clearForState(InCallRetransmissionThread.State.DISCONNECT);
            }
        } else if (method.equals("PUBLISH")) {
            // Any PUBLISH answer sets the IM state: true for 200, false for anything else.
            imRegistered = code == 200;
        } else if (method.equals("SUBSCRIBE") && code == 200 && subscriptionThread != null) {
            // Only a 200 removes the subscription entry whose key was sent as the CSeq number.
            subscriptionThread.removeEntry(m.cseqNumber());
        } else if (method.equals("OPTIONS")) {
            String rate = m.header("P-Rate");
            service.sendToDialpad("rate_duration", rate == null ? "undefined" : rate);
        } else if (method.equals("MESSAGE")) {
            // Every MESSAGE response counts as the sign-up answer; 200 means success, and P-Pin
            // and P-Password are passed on when present.
            service.onSignupReply(signupKind, code == 200, m.header("P-Pin"), m.header("P-Password"));
        }
    }

    private void onRegisterResponse(SipMessage m) {
        if (m.status == 401 || m.status == 407) {
            String challenge = m.header(m.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            // A challenge is answered at most twice in a row: authAttempts goes from 0 to 1, then
            // from 1 to 2, and the third challenge fails the registration.
            if (challenge != null && authAttempts++ < 2) {
                realm = SipMessage.param(challenge, "realm");
                nonce = SipMessage.param(challenge, "nonce");
                // Registers again with the thread's expiry, or 60 s when that isn't set yet.
                sendRegister(RegistrationThread.expiresSeconds > 0 ? RegistrationThread.expiresSeconds : 60);
            } else {
                onRegistrationFailed(m);
            }
        } else if (m.status == 200) {
            // A 200 resets the challenge count.
            authAttempts = 0;
            boolean was = registered;
            // Any Expires value except exactly "0" counts as registered, including a missing
            // header; the 200 that answers an unregister carries 0.
            registered = !"0".equals(m.header("Expires"));
            String pai = m.header("P-Asserted-Identity");
            assertedIdentity = new ByteArray(pai == null ? "" : pai);
            String bal = m.header("P-Balance");
            if (bal != null) {
                // E.g. "12.50 USD" gives balance 12.50 and currency USD; a lone "12.50" leaves the
                // currency empty.
                String[] parts = bal.trim().split("\\s+");
                balance = parts[0];
                currency = parts.length > 1 ? parts[1] : "";
                service.onBalance(balance, currency);
            }
            // The dialpad hears only about changes, so periodic refreshes don't repeat the status.
            if (was != registered) {
                service.onRegistrationChanged(registered, null);
            }
        } else if (m.status >= 300) {
            onRegistrationFailed(m);
        }
    }

    private void onRegistrationFailed(SipMessage m) {
        authAttempts = 0;
        // Dropping the nonce makes the next attempt start without Authorization.
        nonce = null;
        registered = false;
        service.onRegistrationChanged(false, m.reason);
    }

    // ---- registration, keep-alive, presence ----

    public void sendRegister(int expires) {
        // Skipped until serverAddress is known.
        if (serverAddress == null) {
            return;
        }
        String domain = domain();
        String uri = "sip:" + domain;
        StringBuilder extra = new StringBuilder("Expires: " + expires + "\r\n");
        // Authorization is added only after a challenge and is computed on "sip:<domain>"; regCseq
        // increases with every send, retries included.
        if (nonce != null) {
            String auth = authorization("REGISTER", uri);
            authData = new ByteArray(auth);
            extra.append("Authorization: ").append(auth).append("\r\n");
        }
        send(request("REGISTER", uri, "<sip:" + userName + "@" + domain + ">", regCallId, regTag, null, regCseq++,
                extra.toString(), null, null));
    }

    public void sendKeepAlive() {
        // Two CRLFs, the usual SIP keep-alive, pass through the same header layer as any other
        // message.
        send("\r\n\r\n");
    }

    public void publishPresence(String status, String note) {
        String uri = "sip:" + userName + "@" + domain();
        // A new Call-ID and tag each time, with CSeq 1; the body is the status line followed by
        // the note.
        send(request("PUBLISH", uri, "<" + uri + ">", randomToken(12), randomToken(8), null, 1,
                "Event: presence\r\nExpires: 3600\r\n", "text/plain", status + "\r\n" + note));
    }

    /** type 0 subscribes to the contacts in body, 1 unsubscribes; the ack names key in its CSeq. */
    public void sendSubscribe(String body, int type, int key) {
        String uri = "sip:" + userName + "@" + domain();
        // key doubles as the CSeq so that the 200 can find its entry, and Expires 0 removes the
        // subscription.
        send(request("SUBSCRIBE", uri, "<" + uri + ">", randomToken(12), randomToken(8), null, key,
                "Event: presence\r\nExpires: " + (type == 1 ? 0 : 3600) + "\r\n", "text/plain", body));
    }

    public void onSubscriptionsSent() {
        AppLogger.log.debug("all subscriptions sent");
    }

    public void requestRateDuration(String number) {
        String uri = "sip:" + number + "@" + domain();
        // The answer's P-Rate header is passed to the dialpad by onResponse.
        send(request("OPTIONS", uri, "<" + uri + ">", randomToken(12), randomToken(8), null, 1,
                "P-Rate-Request: 1\r\n", null, null));
    }

    /** Sign-up request (kind signup, pinverification or voicecall) to the switch's sign-up user. */
    public void sendSignup(String kind, String body) {
        // The kind is stored before sending so the answer can be matched to it.
        signupKind = kind;
        String uri = "sip:signup@" + domain();
        send(request("MESSAGE", uri, "<" + uri + ">", randomToken(12), randomToken(8), null, 1,
                "P-Request: " + kind + "\r\n", "text/plain", body));
    }

    // ---- calls ----

    public boolean makeCall(String number) {
        // Refused unless no call is in progress, the switch address is known and there is a
        // number; DialerService shows the refusal as a toast.
        if (callState != CallState.READY || serverAddress == null || number == null || number.isEmpty()) {
            return false;
        }
        try {
            // The RTP socket must exist before the INVITE, because sdp() puts its local port in
            // the offer.
            openMedia();
        } catch (Exception e) {
            AppLogger.log.warn("no media socket: %s", e);
            return false;
        }
        // reset marks the call active and stamps startedAt; every call gets a new Call-ID and
        // local tag.
        call.reset(number, false);
        call.callId = randomToken(16);
        call.localTag = randomToken(8);
        call.remoteUri = "sip:" + number + "@" + domain();
        call.cseq = 1;
        callState = CallState.INITIATING;
        activeCalls = 1;
        // The INVITE is sent through the retransmission thread, which resends it until a response
        // clears it or it reports onRetransmissionFailed.
        retransmission.startRetransmission(new ByteArray(inviteText()), InCallRetransmissionThread.State.INVITE);
        service.onOutgoingCall(number);
        service.sendToCallScreen("display_status", service.getString(
                com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R.string.call_progressing));
        return true;
    }

    private String inviteText() {
        // INVITE authorization reuses the realm and nonce from registration, computed on the
        // call's URI.
        String extra = nonce == null ? "" : "Authorization: " + authorization("INVITE", call.remoteUri) + "\r\n";
        return request("INVITE", call.remoteUri, "<" + call.remoteUri + ">", call.callId, call.localTag, null,
                call.cseq, extra, "application/sdp", sdp());
    }

    private void onInviteResponse(SipMessage m) {
        // Responses for another call, or arriving after the call ended, are ignored.
        if (!call.active || !m.callId().equals(call.callId)) {
            return;
        }
        int code = m.status;
        // Over TCP each connection carries one reply, so the INVITE is re-sent until a final one.
        if (code >= 200 || !(socket instanceof TcpSignallingSocketManager)) {
            // Over UDP and the other transports any response, provisional ones included, stops the
            // resending.
            retransmission.clearForState(InCallRetransmissionThread.State.INVITE);
        }
        if (code < 200) {
            // 180 takes no SDP; 183 may name the early-media address. Any other 1xx only stops the
            // resending.
            if (code == 180) {
                callState = CallState.RINGING;
                service.sendToCallScreen("display_status", "Ringing");
                startEarlyMedia();
            } else if (code == 183) {
                callState = CallState._183_PROGRESS;
                takeRemoteMedia(m);
                startEarlyMedia();
            }
            return;
        }
        // For final responses the To tag is kept for BYE and INFO, and every final response is
        // ACKed, failures included.
        call.remoteTag = SipMessage.param(m.header("To"), "tag");
        sendAck(m);
        if (code == 200) {
            // A repeated 200 is ACKed again but doesn't restart the media.
            if (callState == CallState.CONNECTED) {
                return;
            }
            takeRemoteMedia(m);
            connected();
        } else {
            // E.g. 486 gives "Busy", 404 gives "Not found", and any other code gives its reason
            // phrase.
            endCall(code == 486 ? "Busy" : code == 404 ? "Not found" : m.reason);
        }
    }

    private void sendAck(SipMessage resp) {
        // The ACK uses the INVITE's CSeq and the response's To header, tag included.
        send(request("ACK", call.remoteUri, resp.header("To"), call.callId, call.localTag, null, call.cseq, "", null, null));
    }

    /** Answers the ringing incoming call. */
    public void acceptCall() {
        // Only works while the incoming call is ringing.
        if (!call.active || !call.incoming || callState != CallState.INCOMING) {
            return;
        }
        String ok = response(call.invite, 200, "OK", call.localTag, "application/sdp", sdp());
        // The 200 is resent until the caller's ACK clears the ACCEPT state in onRequest.
        retransmission.startRetransmission(new ByteArray(ok), InCallRetransmissionThread.State.ACCEPT);
        connected();
    }

    /** Hangs up, cancels or declines, as the call's state needs. */
    public void hangup() {
        if (!call.active) {
            return;
        }
        // A ringing incoming call gets 603 Decline; an outgoing call not yet answered stops the
        // INVITE resends and gets CANCEL with the INVITE's CSeq; a connected call gets a BYE with
        // the next CSeq, resent until its answer clears DISCONNECT. In every case the call ends
        // locally at once.
        if (call.incoming && callState == CallState.INCOMING) {
            send(response(call.invite, 603, "Decline", call.localTag, null, null));
        } else if (!call.incoming && callState != CallState.CONNECTED) {
            retransmission.clearForState(InCallRetransmissionThread.State.INVITE);
            send(request("CANCEL", call.remoteUri, "<" + call.remoteUri + ">", call.callId, call.localTag, null,
                    call.cseq, "", null, null));
        } else {
            String to = call.remoteUri;
            String bye = request("BYE", to, "<" + to + ">" + (call.remoteTag == null ? "" : ";tag=" + call.remoteTag),
                    call.callId, call.localTag, null, ++call.cseq, "", null, null);
            retransmission.startRetransmission(new ByteArray(bye), InCallRetransmissionThread.State.DISCONNECT);
        }
        endCall("Call ended");
    }

    public void sendDtmf(String digit) {
        if (!call.active || callState != CallState.CONNECTED) {
            return;
        }
        // Sent only during a connected call. E.g. digit "5" gives the body
        // "Signal=5\r\nDuration=160\r\n", and each INFO takes the next CSeq.
        send(request("INFO", call.remoteUri, "<" + call.remoteUri + ">" + (call.remoteTag == null ? "" : ";tag=" + call.remoteTag),
                call.callId, call.localTag, null, ++call.cseq, "", "application/dtmf-relay",
                "Signal=" + digit + "\r\nDuration=160\r\n"));
    }

    /** All sends of an INVITE went unanswered. */
    public void onRetransmissionFailed() {
        // A call that is already connected isn't ended by a late failure report.
        if (call.active && callState != CallState.CONNECTED) {
            endCall("No answer from server");
        }
    }

    private void onRequest(SipMessage m) {
        String method = m.method;
        if (method.equals("INVITE")) {
            onIncomingInvite(m);
        } else if (method.equals("ACK")) {
            // The caller's ACK stops the resending of this side's 200.
            if (retransmission != null) {
                retransmission.clearForState(InCallRetransmissionThread.State.ACCEPT);
            }
        } else if (method.equals("BYE")) {
            // Every BYE gets a 200, but only a BYE for the current call ends it.
            send(response(m, 200, "OK", null, null, null));
            if (call.active && m.callId().equals(call.callId)) {
                endCall("Call ended");
            }
        } else if (method.equals("CANCEL")) {
            // CANCEL gets a 200; if it cancels the ringing incoming call, the INVITE also gets 487
            // and the call is logged as missed.
            send(response(m, 200, "OK", null, null, null));
            if (call.active && call.incoming && m.callId().equals(call.callId) && callState == CallState.INCOMING) {
                send(response(call.invite, 487, "Request Terminated", call.localTag, null, null));
                call.missed = true;
                endCall("Missed call");
            }
        } else if (method.equals("OPTIONS") || method.equals("NOTIFY") || method.equals("INFO")
                || method.equals("MESSAGE")) {
            // These requests are acknowledged before their content is used.
            send(response(m, 200, "OK", null, null, null));
            if (method.equals("NOTIFY") && "presence".equals(m.header("Event"))) {
                // one line a subscriber: <number>;<presence state>;<note>
                for (String line : m.body.split("\\r?\\n")) {
                    String[] f = line.split(";", 3);
                    // Lines need three fields and a numeric state, e.g. "5551234;1;busy" stores
                    // state 1 with the note "busy"; the split limit of 3 keeps any ';' inside the
                    // note.
                    if (f.length == 3 && f[1].matches("\\d+")) {
                        database.updatePresence(f[0], Integer.parseInt(f[1]), f[2]);
                    }
                }
            } else if (method.equals("MESSAGE") && !m.body.isEmpty()) {
                service.onTextMessage(SipMessage.user(m.header("From")), m.body);
            }
        } else {
            // Any other method gets 405.
            send(response(m, 405, "Method Not Allowed", null, null, null));
        }
    }

    private void onIncomingInvite(SipMessage m) {
        if (call.active && m.callId().equals(call.callId)) {
            return; // a retransmission
        }
        // A second INVITE while a call is set up or live gets 486 with a fresh To tag.
        if (callState != CallState.READY) {
            send(response(m, 486, "Busy Here", randomToken(8), null, null));
            return;
        }
        try {
            openMedia();
        } catch (Exception e) {
            // Without an RTP socket the INVITE gets 500.
            send(response(m, 500, "Server Error", randomToken(8), null, null));
            return;
        }
        String from = m.header("From");
        String number = SipMessage.user(from);
        call.reset(number, true);
        // The INVITE is kept so the 200, 603 and 487 replies can be built from it later; the
        // caller's From tag becomes remoteTag.
        call.invite = m;
        call.callId = m.callId();
        call.localTag = randomToken(8);
        call.remoteTag = SipMessage.param(from, "tag");
        call.remoteUri = "sip:" + number + "@" + domain();
        call.cseq = 1;
        takeRemoteMedia(m);
        callState = CallState.INCOMING;
        activeCalls = 1;
        // 180 tells the caller that the phone is ringing; the call screen opens after it.
        send(response(m, 180, "Ringing", call.localTag, null, null));
        service.onIncomingCall(number);
    }

    private void connected() {
        callState = CallState.CONNECTED;
        // connectedAt drives the duration and getCallSeconds; the media starts before the service
        // starts its ticker.
        call.connectedAt = System.currentTimeMillis();
        startMedia();
        service.onCallConnected();
    }

    private void endCall(String status) {
        // The log type is worked out before the call is cleared: an incoming call that never
        // connected counts as missed. E.g. incoming and never answered gives type 2, incoming and
        // answered gives 1, and any outgoing call gives 0; the duration is in milliseconds from
        // the answer, or 0.
        boolean wasConnected = call.connectedAt > 0;
        long duration = wasConnected ? System.currentTimeMillis() - call.connectedAt : 0;
        String number = call.number;
        boolean incoming = call.incoming;
        boolean missed = call.missed || (incoming && !wasConnected);
        call.active = false;
        stopMedia();
        callState = CallState.READY;
        activeCalls = 0;
        service.onCallEnded(number, incoming ? (missed ? 2 : 1) : 0, call.startedAt, duration, status);
    }

    /** Seconds since the call was answered, or -1 when it is not connected. */
    public long getCallSeconds() {
        // E.g. a call connected 125,000 ms ago gives 125.
        return call.active && callState == CallState.CONNECTED
                ? (System.currentTimeMillis() - call.connectedAt) / 1000 : -1;
    }

    public String getCallNumber() {
        return call.number;
    }

    // ---- media hand-off ----

    private void openMedia() throws java.net.SocketException {
        // The RTP socket is reused while it is open, otherwise a new one is bound to any free
        // port; clearing the remote address keeps the next call from sending to the last peer.
        if (mediaSocket == null || mediaSocket.isClosed()) {
            mediaSocket = new DatagramSocket();
        }
        remoteMediaAddress = null;
    }

    private void takeRemoteMedia(SipMessage m) {
        InetSocketAddress a = SipMessage.sdpAddress(m.body);
        // The address is replaced only when the SDP names one.
        if (a != null) {
            remoteMediaAddress = a;
        }
        // The payload types on the m=audio line: e.g. "m=audio 4000 RTP/AVP 0 18 101" gives
        // codecType 18, and "RTP/AVP 8 0" gives 8. Without such a line codecType keeps its value.
        java.util.regex.Matcher pt = java.util.regex.Pattern.compile("m=audio \\d+ RTP/AVP ([\\d ]+)")
                .matcher(m.body == null ? "" : m.body);
        if (pt.find()) {
            // the player decodes G.729 (18), the codec sdp() answers with: taken where listed, else the first
            java.util.List<String> types = java.util.Arrays.asList(pt.group(1).trim().split(" +"));
            codecType = Integer.parseInt(types.contains("18") ? "18" : types.get(0));
        }
    }

    /** The source of received RTP; later packets go there (symmetric RTP). */
    public void updateMediaAddress(SocketAddress address) {
        // Addresses that aren't InetSocketAddress are ignored.
        if (address instanceof InetSocketAddress) {
            remoteMediaAddress = (InetSocketAddress) address;
        }
    }

    /**
     * Called when the call is answered: mediaSocket is bound and remoteMediaAddress holds the
     * peer's RTP address. The media side (app/media) starts its receiver and sender here.
     */
    protected void startMedia() {
        mediaSuspended = false;
        app.media.CallMedia.start(this);
    }

    /**
     * Called at 180 and 183: the receive path starts early. Until the far end has named its RTP
     * address (183 with early media, or the answer) the media is suspended, so the player plays
     * the ringback.
     */
    protected void startEarlyMedia() {
        mediaSuspended = remoteMediaAddress == null;
        app.media.CallMedia.startEarly(this);
    }

    /** Called when the call ends; the media side stops here. mediaSocket is closed after it. */
    protected void stopMedia() {
        // The media side stops before the socket closes, and clearing the field first makes
        // openMedia create a new socket for the next call.
        app.media.CallMedia.stop();
        mediaSuspended = true;
        DatagramSocket s = mediaSocket;
        mediaSocket = null;
        if (s != null) {
            s.close();
        }
    }

    // ---- SIP text ----

    private String domain() {
        // SWITCH_IP, or the host of serverAddress when SWITCH_IP is empty and an address is known.
        return stunInfo.SWITCH_IP.isEmpty() && serverAddress != null ? serverAddress.getHostString() : stunInfo.SWITCH_IP.toString();
    }

    private String localIp() {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(serverAddress);
            InetAddress a = probe.getLocalAddress();
            return a == null || a.isAnyLocalAddress() ? "127.0.0.1" : a.getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    private String sdp() {
        String ip = localIp();
        int port = mediaSocket == null ? 0 : mediaSocket.getLocalPort();
        // The offer lists G.729 (18) and telephone-event (101) on the RTP socket's port, or port 0
        // when no socket is open.
        return "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip
                + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\n";
    }

    String authorization(String method, String uri) {
        // Digest without qop: HA1 = md5(user:realm:password), HA2 = md5(method:uri), and the
        // response is md5(HA1:nonce:HA2).
        String ha1 = md5(userName + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String resp = md5(ha1 + ":" + nonce + ":" + ha2);
        return "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
                + uri + "\", response=\"" + resp + "\", algorithm=MD5";
    }

    static String md5(String s) {
        ByteArray out = new ByteArray(64);
        // Returns the hex text that Md5Hex appends for the UTF string's bytes.
        Md5Hex.appendMd5Hex(out, new ByteArray(s));
        return out.toString();
    }

    private String request(String method, String uri, String to, String callId, String fromTag, String toTag, int cseq,
                           String extra, String contentType, String body) {
        // Via names UDP for the UDP and QUIC sockets and TCP for every stream transport; each
        // request gets a new branch of "z9hG4bK" plus 10 random characters, and rport asks the
        // server to reply to the source port.
        String transport = socket instanceof UdpSignallingSocketManager || socket instanceof QuicSocketManager ? "UDP" : "TCP";
        String b = body == null ? "" : body;
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + localIp() + ";branch=z9hG4bK" + randomToken(10) + ";rport\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + userName + "@" + domain() + ">;tag=" + fromTag + "\r\n"
                + "To: " + to + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + userName + "@" + localIp() + ">\r\n"
                + "User-Agent: ANDROID " + getVersion() + "\r\n"
                + extra
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                + "Content-Length: " + b.length() + "\r\n\r\n" + b;
    }

    private String response(SipMessage req, int code, String reason, String toTag, String contentType, String body) {
        String b = body == null ? "" : body;
        String to = req.header("To");
        // Via, From, Call-ID and CSeq are copied from the request; a To tag is added only when the
        // request's To has none, so replies inside a dialog keep the existing tag.
        if (toTag != null && SipMessage.param(to, "tag") == null) {
            to = to + ";tag=" + toTag;
        }
        return "SIP/2.0 " + code + " " + reason + "\r\n"
                + "Via: " + req.header("Via") + "\r\n"
                + "From: " + req.header("From") + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + req.callId() + "\r\n"
                + "CSeq: " + req.header("CSeq") + "\r\n"
                + "Contact: <sip:" + userName + "@" + localIp() + ">\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                + "Content-Length: " + b.length() + "\r\n\r\n" + b;
    }

    private String randomToken(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Lowercase base-36 characters, e.g. n = 8 gives something like "k3x09azq".
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        return sb.toString();
    }

    /** The one call the provider handles. */
    private static final class SipCall {
        boolean active, incoming, missed;
        /**
         * callId starts as "", so the Call-ID comparisons have a non-null value before the first
         * call.
         */
        String number = "", callId = "", localTag, remoteTag, remoteUri;
        SipMessage invite;
        int cseq;
        /**
         * A connectedAt of 0 means the call was never answered; endCall relies on it.
         */
        long connectedAt, startedAt;

        /**
         * Leaves callId, localTag, remoteUri and cseq untouched; the callers set those right
         * after.
         */
        void reset(String number, boolean incoming) {
            this.number = number;
            this.incoming = incoming;
            active = true;
            missed = false;
            remoteTag = null;
            invite = null;
            connectedAt = 0;
            startedAt = System.currentTimeMillis();
        }
    }
}

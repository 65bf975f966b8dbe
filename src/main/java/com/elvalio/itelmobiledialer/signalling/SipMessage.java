/*
 * Turns the text of one received SIP message into a SipMessage with parse, then answers questions
 * about it through header lookups and the static helpers param, user and sdpAddress, which work on
 * a header value or an SDP body taken from the message. parse fills either method and uri (a
 * request) or status and reason (a response), so isResponse relies on method staying null for
 * responses. Header names are stored lower-cased, which is why header lowercases its argument too.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One SIP message as text: the start line, the headers (the first of each name, compact forms
 * expanded) and the body cut to Content-Length, so trailing padding is ignored.
 */
public final class SipMessage {
    public String method;
    public int status;
    public String reason = "";
    public String uri;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String body = "";

    /**
     * Pairs of a compact one-letter header name and its full name; parse swaps a compact name for
     * the full one before storing, so "i: abc" and "Call-ID: abc" are both found by
     * header("Call-ID").
     */
    private static final String[][] COMPACT = {{"v", "via"}, {"f", "from"}, {"t", "to"}, {"i", "call-id"},
            {"m", "contact"}, {"l", "content-length"}, {"c", "content-type"}};

    /** Parses text, or returns null when it is not a SIP message (a keep-alive, say). */
    public static SipMessage parse(String text) {
        // The blank line after the headers must be present; text without it gives null rather than
        // a half-parsed message.
        int headEnd = text.indexOf("\r\n\r\n");
        if (headEnd < 0) {
            return null;
        }
        String[] lines = text.substring(0, headEnd).split("\r\n");
        if (lines.length == 0 || lines[0].trim().isEmpty()) {
            return null;
        }
        SipMessage m = new SipMessage();
        // Split into at most three parts so a reason phrase with spaces stays whole: "SIP/2.0 401
        // Unauthorized" gives status 401 and reason "Unauthorized", while "INVITE sip:a@b SIP/2.0"
        // gives method INVITE and uri sip:a@b.
        String[] start = lines[0].split(" ", 3);
        if (start.length < 2) {
            return null;
        }
        if (start[0].startsWith("SIP/")) {
            try {
                m.status = Integer.parseInt(start[1]);
            } catch (NumberFormatException e) {
                return null;
            }
            m.reason = start.length > 2 ? start[2] : "";
        } else {
            if (start.length < 3 || !start[2].startsWith("SIP/")) {
                return null;
            }
            m.method = start[0];
            m.uri = start[1];
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A line with no colon, or with the colon first, has no name and is skipped.
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            for (String[] c : COMPACT) {
                if (c[0].equals(name)) {
                    name = c[1];
                }
            }
            // Only the first value of a repeated header is kept, so with several Via lines headers
            // holds the topmost one.
            if (!m.headers.containsKey(name)) {
                m.headers.put(name, lines[i].substring(colon + 1).trim());
            }
        }
        String rest = text.substring(headEnd + 4);
        int len = rest.length();
        try {
            String cl = m.header("Content-Length");
            if (cl != null) {
                // The body is cut to Content-Length when that parses; an unparsable value keeps
                // the whole rest, and a negative one gives an empty body through the max below.
                // For example rest "v=0\r\nXX" with length 5 gives "v=0\r\n".
                len = Math.min(len, Integer.parseInt(cl));
            }
        } catch (NumberFormatException ignored) {
        }
        m.body = rest.substring(0, Math.max(0, len));
        return m;
    }

    public boolean isResponse() {
        return method == null;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public String callId() {
        String id = header("Call-ID");
        return id == null ? "" : id;
    }

    public int cseqNumber() {
        try {
            // Takes the number before the method, so "102 INVITE" gives 102; a missing header or a
            // non-number ends in the catch and gives -1.
            return Integer.parseInt(header("CSeq").trim().split("\\s+")[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    public String cseqMethod() {
        String c = header("CSeq");
        String[] p = c == null ? new String[0] : c.trim().split("\\s+");
        // The word after the number, or "" when the header is missing or holds a single word.
        return p.length > 1 ? p[1] : "";
    }

    /** A parameter of a header value: tag, realm, nonce ... (quotes removed), or null. */
    public static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        // Splits on both ; and , so it serves tag parameters and comma-separated auth values
        // alike; a key preceded by a word, like "Digest realm", is cut to its last word. For
        // example Digest realm="x", nonce="y" with name nonce gives y.
        for (String part : value.split("[;,]")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0) {
                String key = p.substring(0, eq).trim();
                int sp = key.lastIndexOf(' ');
                if (sp >= 0) {
                    key = key.substring(sp + 1);
                }
                if (key.equalsIgnoreCase(name)) {
                    return p.substring(eq + 1).trim().replace("\"", "");
                }
            }
        }
        return null;
    }

    /** The user part of a From/To value: "Name" &lt;sip:user@host&gt;;tag=x gives user. */
    public static String user(String value) {
        if (value == null) {
            return "";
        }
        int s = value.indexOf("sip:");
        if (s < 0) {
            return "";
        }
        // The user part ends at the @, else at the >, else at the end of the value: "<sip:100>"
        // gives 100.
        int e = value.indexOf('@', s);
        int g = value.indexOf('>', s);
        int end = e >= 0 ? e : (g >= 0 ? g : value.length());
        return value.substring(s + 4, end);
    }

    /** The audio address of an SDP body (c= line and m=audio port), or null. */
    public static InetSocketAddress sdpAddress(String sdp) {
        String ip = null;
        int port = -1;
        // The last c=IN IP4 line and the last m=audio line win, so a later media-level address
        // replaces a session-level one; an unparsable port is skipped, leaving -1 or an earlier
        // port.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                ip = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                try {
                    port = Integer.parseInt(line.split(" ")[1]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ip == null || port <= 0 ? null : new InetSocketAddress(ip, port);
    }
}

package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the "504" stream framing: a 2-byte big-endian length, then that many bytes.
 */
public class StreamReader {
    /** Reads one frame's body into buf; returns its length, or -1 at the end of the stream. */
    public static int readMessage(InputStream in, byte[] buf) throws IOException {
        int hi = in.read();
        int lo = in.read();
        if (hi < 0 || lo < 0) {
            return -1;
        }
        int len = (hi << 8) | lo;
        if (len > buf.length) {
            throw new IOException("frame of " + len + " bytes");
        }
        new DataInputStream(in).readFully(buf, 0, len);
        return len;
    }

    public static int readPacket(InputStream in, byte[] buf) throws IOException {
        return readMessage(in, buf);
    }
}

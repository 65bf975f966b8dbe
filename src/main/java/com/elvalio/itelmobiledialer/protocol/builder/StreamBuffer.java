package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads frames of the stream transports that carry a 4-byte record header: one type byte, one
 * flags byte and a 2-byte big-endian length, then the body.
 */
public class StreamBuffer {
    private final byte[] header = new byte[4];

    public int readFrame(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        while (n < 4) {
            int r = in.read(header, n, 4 - n);
            if (r < 0) {
                return -1;
            }
            n += r;
        }
        int len = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        if (len > buf.length) {
            throw new IOException("frame of " + len + " bytes");
        }
        n = 0;
        while (n < len) {
            int r = in.read(buf, n, len - n);
            if (r < 0) {
                return -1;
            }
            n += r;
        }
        return len;
    }

    public int readPacket(InputStream in, byte[] buf) throws IOException {
        return readFrame(in, buf);
    }
}

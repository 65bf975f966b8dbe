package com.elvalio.itelmobiledialer.protocol.builder;

import java.security.SecureRandom;

/**
 * Frames datagrams like QUIC: once per socket a long-header "initial" packet (writeHeader), then
 * each payload behind a short header of one flags byte and an 8-byte connection id (pack).
 * PacketCodec2.unpack is the inverse of pack.
 */
public class QuicPacketBuilder {
    private final SecureRandom random = new SecureRandom();
    private final byte[] connectionId = new byte[8];

    public QuicPacketBuilder() {
        reset();
    }

    public void reset() {
        random.nextBytes(connectionId);
    }

    /** The initial packet: flags 0xC0, version 1, the connection id, padded to 1200 bytes. */
    public int writeHeader(byte[] out) {
        int len = Math.min(1200, out.length);
        random.nextBytes(out);
        out[0] = (byte) 0xC0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        out[4] = 1;
        out[5] = 8;
        System.arraycopy(connectionId, 0, out, 6, 8);
        out[14] = 0;
        return len;
    }

    /** Puts the short header in front of buf[off..off+len) in place; returns the framed length. */
    public int pack(byte[] buf, int off, int len) {
        System.arraycopy(buf, off, buf, off + PacketCodec2.HEADER_LENGTH, len);
        buf[off] = (byte) (0x40 | (random.nextInt(64)));
        System.arraycopy(connectionId, 0, buf, off + 1, 8);
        return len + PacketCodec2.HEADER_LENGTH;
    }
}

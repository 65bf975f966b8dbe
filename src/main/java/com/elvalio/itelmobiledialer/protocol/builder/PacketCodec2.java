package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Undoes QuicPacketBuilder.pack in place: drops the short header (one flags byte 0x40..0x7F and
 * the 8-byte connection id) and moves the payload to off.
 */
public class PacketCodec2 {
    public static final int HEADER_LENGTH = 9;

    public void reset() {
    }

    /** Returns the payload length, or 0 when the packet is not a short-header packet. */
    public int unpack(byte[] buf, int off, int len) {
        if (len <= HEADER_LENGTH || (buf[off] & 0xC0) != 0x40) {
            return 0;
        }
        System.arraycopy(buf, off + HEADER_LENGTH, buf, off, len - HEADER_LENGTH);
        return len - HEADER_LENGTH;
    }

    public int decode(byte[] buf, int off, int len) {
        return unpack(buf, off, len);
    }
}

package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Media extension "117": a one-byte key in front of the packet, every later byte XOR-ed with it;
 * decode drops the key and restores the packet in place.
 */
public class PacketCodec117 {
    public static int decode(byte[] buf, int off, int len) {
        if (len < 1) {
            return 0;
        }
        byte key = buf[off];
        for (int i = 1; i < len; i++) {
            buf[off + i - 1] = (byte) (buf[off + i] ^ key);
        }
        return len - 1;
    }
}

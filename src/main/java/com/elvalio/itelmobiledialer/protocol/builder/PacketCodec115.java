package com.elvalio.itelmobiledialer.protocol.builder;

/** Media extension "115": a 2-byte big-endian length in front of the packet, dropped in place. */
public class PacketCodec115 {
    public static int decode(byte[] buf, int off, int len) {
        if (len < 2) {
            return 0;
        }
        int n = Math.min(PacketCodec.readValue(buf, off), len - 2);
        System.arraycopy(buf, off + 2, buf, off, n);
        return n;
    }
}

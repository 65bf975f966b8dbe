package com.elvalio.itelmobiledialer.protocol.builder;

/** Media extensions "112"/"113": every byte XOR-ed with 0x70; the same call encodes and decodes. */
public class PacketCodec112 {
    public static int decode(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] ^= 0x70;
        }
        return len;
    }
}

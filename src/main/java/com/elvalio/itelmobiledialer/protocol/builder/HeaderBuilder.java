/*
 * Returns a new array of len bytes from one SecureRandom that all callers share; a negative len
 * throws NegativeArraySizeException.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

import java.security.SecureRandom;

/** Random header bytes for PacketCodec.wrap. */
public class HeaderBuilder {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] createHeader(int len) {
        byte[] header = new byte[len];
        random.nextBytes(header);
        return header;
    }
}

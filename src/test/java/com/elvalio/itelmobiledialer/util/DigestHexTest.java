/*
 * Checks that Md5Hex appends 32 lowercase hex digits after what a ByteArray already holds, and
 * that Sha1Hex returns 40 lowercase digits, including for an empty input.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class DigestHexTest {

    @Test
    public void md5HexIsAppendedAfterWhatTheBufferHolds() {
        ByteArray out = new ByteArray(64);
        out.append("md5:");
        Md5Hex.appendMd5Hex(out, new ByteArray("abc"));
        // The result is read from out.offset over out.length, so it covers the 4-byte prefix plus
        // the 32 appended digits.
        assertEquals("md5:900150983cd24fb0d6963f7d28e17f72",
                new String(out.arr, out.offset, out.length, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void sha1HexIsLowerCaseAndZeroPadded() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hex.sha1Hex("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Sha1Hex.sha1Hex(""));
    }
}

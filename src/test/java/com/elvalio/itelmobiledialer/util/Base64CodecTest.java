/*
 * Checks Base64Codec on byte buffers: encoding in place at an offset, encoding into another region
 * of the same buffer, decoding in place with padding dropped, and refusing input that is not whole
 * groups of four characters.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Base64CodecTest {

    private static String encodeInPlace(String text, int offset) {
        // Encoding grows every 3 bytes to 4, so 16 spare bytes past the offset leave ample room
        // for the at most 3 input bytes used here.
        byte[] buffer = new byte[offset + 16];
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(data, 0, buffer, offset, data.length);
        int len = Base64Codec.base64Encode(buffer, offset, data.length);
        return new String(buffer, offset, len, StandardCharsets.US_ASCII);
    }

    @Test
    public void encodesWholeAndPaddedGroups() {
        assertEquals("TWFu", encodeInPlace("Man", 0));
        // Two bytes fill only part of a group, giving 3 characters and one '=' pad.
        assertEquals("TWE=", encodeInPlace("Ma", 2));
        assertEquals("TQ==", encodeInPlace("M", 1));
        assertEquals("/+8=", new String(Base64Codec.base64EncodeBytes(new byte[]{(byte) 0xff, (byte) 0xef}),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void decodesInPlaceAtAnOffsetAndDropsPadding() {
        byte[] buffer = "xxTWFuTQ==".getBytes(StandardCharsets.US_ASCII);
        // Decodes 8 characters starting at offset 2: "TWFu" gives 3 bytes and "TQ==" gives 1, so 4
        // bytes are written from offset 2.
        int len = Base64Codec.base64Decode(buffer, 2, 8);
        assertEquals(4, len);
        assertArrayEquals("ManM".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(buffer, 2, 6));
    }

    @Test
    public void encodeToWritesElsewhereAndRoundTrips() {
        byte[] buffer = new byte[32];
        byte[] data = {0, (byte) 0x80, 0x7f, (byte) 0xfe, 1};
        System.arraycopy(data, 0, buffer, 0, data.length);
        // The 5 input bytes at 0 need two groups, 8 characters written from position 10, and the
        // source bytes are left untouched.
        int len = Base64Codec.base64EncodeTo(buffer, 0, 10, data.length);
        assertEquals(8, len);
        assertArrayEquals(data, Arrays.copyOf(buffer, data.length));
        assertEquals(data.length, Base64Codec.base64Decode(buffer, 10, len));
        assertArrayEquals(data, Arrays.copyOfRange(buffer, 10, 10 + data.length));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesInputThatIsNotWholeGroups() {
        // Three characters are not a whole group of four.
        Base64Codec.base64Decode("TWF".getBytes(StandardCharsets.US_ASCII), 0, 3);
    }
}

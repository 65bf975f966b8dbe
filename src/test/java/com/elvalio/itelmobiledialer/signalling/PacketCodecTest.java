/*
 * Tests the packet codec and the header layer in SIPProvider. PacketCodec.wrap output, given a
 * two-byte length prefix, must decode through SIPProvider.decodeMessage back to the original
 * payload. wrap and unwrap must return -1 for buffers that are null, too small, or out of range.
 * With a header set in the shared StunInfo, addHeader then stripHeader must give the text back, in
 * plain and in XOR mode. stripHeader and processPacket must empty any message that does not
 * unwrap.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The first commit's wrap/unwrap and the header layer every transport shares. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
    /**
     * The same four bytes that the header-layer test sets as StunInfo.HEADER.
     */
    private static final byte[] KEY = "HDR1".getBytes(StandardCharsets.ISO_8859_1);

    @After
    public void tearDown() {
        // StunInfo is static, so HEADER and useXorEncoding are reset after each test to keep later
        // tests unaffected.
        SIPProvider.getStunInfo().reset();
    }

    @Test
    public void wrapThenUnwrapGivesThePayloadBack() {
        byte[] plain = "REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The round trip must hold on every one of 50 calls, not just the first.
        for (int round = 0; round < 50; round++) {
            // The 270 spare bytes give wrap room for what it adds behind the payload.
            byte[] buf = new byte[plain.length + 270];
            System.arraycopy(plain, 0, buf, 0, plain.length);
            int end = PacketCodec.wrap(buf, 0, plain.length, KEY);
            assertTrue(end > plain.length);
            ByteArray msg = new ByteArray(end + 2);
            // The big-endian length prefix that decodeMessage expects; for example, an end of 300
            // gives the bytes 1 and 44.
            msg.appendByte(end >> 8).appendByte(end).append(buf, 0, end);
            // decodeMessage returns the payload length; the payload starts at index 2, just after
            // the prefix.
            int n = SIPProvider.decodeMessage(msg.arr, 0, msg.length, KEY);
            assertArrayEquals(plain, Arrays.copyOfRange(msg.arr, 2, 2 + n));
        }
    }

    @Test
    public void wrapAndUnwrapRefuseBadArguments() {
        byte[] small = new byte[10];
        // A 10-byte buffer cannot hold an 8-byte payload plus what wrap adds.
        assertEquals(-1, PacketCodec.wrap(small, 0, 8, KEY));
        assertEquals(-1, PacketCodec.wrap(null, 0, 8, KEY));
        // Repeated 300 times, so that -1 must hold on every call.
        for (int i = 0; i < 300; i++) {
            // room for the payload behind a short header, but not for the four saved bytes
            assertEquals(-1, PacketCodec.wrap(new byte[16], 0, 8, KEY));
        }
        // A null buffer, a null key, and offset and length pairs that do not fit the 10-byte
        // buffer each return -1.
        assertEquals(-1, PacketCodec.unwrap(null, 0, 10, 5, KEY));
        assertEquals(-1, PacketCodec.unwrap(small, 0, 10, 5, null));
        assertEquals(-1, PacketCodec.unwrap(small, 5, 4, 2, KEY));
        assertEquals(-1, PacketCodec.unwrap(small, 0, 10, 10, KEY));
        assertEquals(-1, PacketCodec.unwrap(small, 3, 10, 2, KEY));
    }

    @Test
    public void headerLayerRoundTripsAndDropsWhatDoesNotUnwrap() {
        SIPProvider.getStunInfo().HEADER = new ByteArray("HDR1");
        // The service is built but never created; the provider only needs it as its context.
        SIPProvider provider = new SIPProvider(Robolectric.buildService(DialerService.class).get());
        String text = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";
        ByteArray msg = new ByteArray(text);
        provider.addHeader(msg);
        provider.stripHeader(msg);
        assertEquals(text, msg.toString());

        ByteArray bad = new ByteArray(text);
        provider.addHeader(bad);
        // Damaging the wrapped length makes stripHeader drop the message, leaving it at length 0
        // instead of partly decoded.
        bad.arr[4] = (byte) 0xFF; // the wrapped length
        provider.stripHeader(bad);
        assertEquals(0, bad.length);

        ByteArray junk = new ByteArray("HDR1" + "\0\u0020" + "not a wrapped message at all, no.");
        // A message that starts with the header but holds no valid wrapped content is emptied
        // before it is handled.
        provider.processPacket(junk, null);
        assertEquals(0, junk.length);

        // The same round trip must also work with XOR encoding switched on.
        SIPProvider.getStunInfo().useXorEncoding = true;
        ByteArray xor = new ByteArray(text);
        provider.addHeader(xor);
        provider.stripHeader(xor);
        assertEquals(text, xor.toString());
    }
}

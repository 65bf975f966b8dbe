package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Appends incoming datagram bytes to an accumulation buffer and hands data to
 * the SIP provider for processing.
 */
public final class SipBufferAppender {

    /**
     * Append the contents of {@code packet} and a delimiter to {@code buffered},
     * copy {@code buffered} into {@code scratch} and pass it to
     * {@link SIPProvider#processData(ByteArray)}.
     *
     * @param buffered accumulation buffer for partial SIP data
     * @param packet   newly received datagram payload
     * @param delimiter delimiter appended after the packet
     * @param provider SIP provider instance
     * @param scratch  buffer handed to the provider
     */
    public static void appendAndSend(ByteArray buffered, ByteArray packet, char delimiter,
                                     SIPProvider provider, ByteArray scratch) {
        // The delimiter goes after the packet, so each datagram's bytes stay separated inside the
        // accumulation buffer.
        buffered.append(packet);
        buffered.append(delimiter);
        scratch.copy(buffered);
        provider.processData(scratch);
    }
}

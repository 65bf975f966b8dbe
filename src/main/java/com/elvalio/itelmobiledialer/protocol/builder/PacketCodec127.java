package com.elvalio.itelmobiledialer.protocol.builder;

/** The per-call state of media extension "127": the value read from the last packet's prefix. */
public class PacketCodec127 {
    public int headerValue;
}

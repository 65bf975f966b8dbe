package com.elvalio.itelmobiledialer.protocol.builder;

/** The per-call state of media extension "120" (its packets carry a fixed-size prefix that the receiver drops). */
public class PacketCodec120 {
}

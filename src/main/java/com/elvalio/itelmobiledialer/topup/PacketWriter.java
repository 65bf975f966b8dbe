package com.elvalio.itelmobiledialer.topup;

import java.io.ByteArrayOutputStream;

/**
 * Builds one top-up protocol packet: a 2-byte type, a 2-byte length of what follows, then TLV
 * records of a 2-byte tag, a 2-byte value length and the value. All numbers are big-endian.
 */
public class PacketWriter {
    private final int type;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public PacketWriter(int type) {
        this.type = type;
    }

    /** Empties the body, so the writer can be filled again. */
    public void start() {
        body.reset();
    }

    public void putString(int tag, String value) {
        put(tag, value.getBytes());
    }

    /** Integer values are sent as 4 bytes. */
    public void putInt(int tag, int value) {
        put(tag, new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    private void put(int tag, byte[] value) {
        writeShort(body, tag);
        writeShort(body, value.length);
        body.write(value, 0, value.length);
    }

    /** The type, a length left at 0 and the records; toBytes(byte[]) fills in the length. */
    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        writeShort(out, 0);
        byte[] records = body.toByteArray();
        out.write(records, 0, records.length);
        return out.toByteArray();
    }

    /** Writes the length of the bytes after the 4-byte header into the header; returns the packet. */
    public static byte[] toBytes(byte[] packet) {
        int length = packet.length - 4;
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        return packet;
    }

    /** Reads an unsigned big-endian 2-byte number. */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}

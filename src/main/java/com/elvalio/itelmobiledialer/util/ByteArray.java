/*
 * Keeps bytes in a public array that callers may read or write directly, with offset and length
 * marking the part in use. Every append goes through ensure, which enlarges the array when offset
 * plus length plus the new bytes no longer fit. Strings go in and out as ISO-8859-1, one byte per
 * char, so text whose chars are all up to 0xFF round-trips unchanged through append and toString.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: the bytes in use are arr[offset .. offset+length). Code that builds a
 * buffer writes into arr directly, so offset stays 0 for buffers built here.
 */
public class ByteArray implements java.io.Serializable {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        // At least one byte, so the doubling in ensure never starts from zero.
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String s) {
        // Room for the string plus 16 bytes; a null string gives an empty buffer.
        this(s == null ? 0 : s.length() + 16);
        if (s != null) {
            append(s);
        }
    }

    private void ensure(int extra) {
        int need = offset + length + extra;
        if (need > arr.length) {
            // Grows to the larger of need+64 and double the size: with 16 bytes, length 10 and 20
            // more, need is 30 and the new size is 94.
            arr = Arrays.copyOf(arr, Math.max(need + 64, arr.length * 2));
        }
    }

    public ByteArray append(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(ByteArray b) {
        return append(b.arr, b.offset, b.length);
    }

    public ByteArray append(String s) {
        // Chars above 0xFF can't be encoded in ISO-8859-1 and become '?'.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return append(b, 0, b.length);
    }

    public ByteArray append(char c) {
        return appendByte(c);
    }

    public ByteArray appendByte(int b) {
        ensure(1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    /** Puts the given bytes in front of the current content, shifting it. */
    public ByteArray prepend(ByteArray b) {
        ensure(b.length);
        // Moves the current bytes right by b.length first; System.arraycopy handles the overlap
        // within arr.
        System.arraycopy(arr, offset, arr, offset + b.length, length);
        System.arraycopy(b.arr, b.offset, arr, offset, b.length);
        length += b.length;
        return this;
    }

    /**
     * Keeps the array and its size, only marking the buffer empty.
     */
    public void reset() {
        offset = 0;
        length = 0;
    }

    public void clear() {
        reset();
    }

    public void copy(ByteArray b) {
        reset();
        append(b);
    }

    public void copy(byte[] b) {
        reset();
        append(b, 0, b.length);
    }

    public char charAt(int i) {
        // Masks to 0..255 so bytes above 0x7F give chars up to 0xFF instead of negative values.
        return (char) (arr[offset + i] & 0xFF);
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBytes() {
        // A new array holding just the bytes in use.
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    public boolean startsWith(String s) {
        return toString().startsWith(s);
    }

    public boolean equals(ByteArray b) {
        return b != null && Arrays.equals(getBytes(), b.getBytes());
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.ISO_8859_1);
    }
}

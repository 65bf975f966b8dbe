/*
 * Computes the MD5 of a byte range and appends it as hex text into another buffer, using one
 * shared digest guarded by the class lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hex {
  private static byte[] hexChars;
  static MessageDigest md5Digest;

  static {
    try {
      md5Digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
    }
    hexChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
  }

  // Writes the lowercase hex MD5 of in right after the current content of out
  public static synchronized void appendMd5Hex(ByteArray out, ByteArray in) {
    md5Digest.reset();
    md5Digest.update(in.arr, in.offset, in.length);
    byte[] digest = md5Digest.digest();
    // Output starts at out's current end. Byte i fills start+2i and start+2i+1, high nibble first,
    // so out.arr needs 32 free bytes past start for the 16-byte digest.
    int start = out.offset + out.length;
    for (int i = 0; i < digest.length; i++) {
      int offset = start + (i << 1);
      out.arr[offset] = hexChars[(digest[i] >>> 4) & 15];
      out.arr[offset + 1] = hexChars[digest[i] & 15];
    }
    out.length += digest.length << 1;
  }
}

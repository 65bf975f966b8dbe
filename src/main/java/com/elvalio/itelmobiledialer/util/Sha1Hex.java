/*
 * Hashes a string's bytes in the platform default charset with one shared SHA-1 digest under the
 * class lock, and returns 40 lowercase hex characters.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hex {
  static MessageDigest sha1Digest;

  static {
    try {
      sha1Digest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
    }
  }

  public static synchronized String sha1Hex(String in) {
    sha1Digest.reset();
    sha1Digest.update(in.getBytes());
    byte[] digest = sha1Digest.digest();
    StringBuilder sb2 = new StringBuilder();
    for (byte b : digest) {
      // %02x prints a byte as two unsigned digits, so -1 becomes ff.
      sb2.append(String.format("%02x", b));
    }
    return sb2.toString();
  }
}

package com.talnolio.javarebel;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Byte array helpers of the remoting ciphers: a time-constant comparison of MACs and the copies
 * that split and join an IV and its cipher text.
 */
final class MacComparator {

  private MacComparator() {
  }

  static boolean isEqual(byte[] a, byte[] b) {
    return MessageDigest.isEqual(a, b);
  }

  static byte[] copyOf(byte[] a) {
    return a.clone();
  }

  static byte[] copyRange(byte[] a, int from, int to) {
    return Arrays.copyOfRange(a, from, to);
  }

  static byte[] truncate(byte[] a, int length) {
    return Arrays.copyOf(a, length);
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}

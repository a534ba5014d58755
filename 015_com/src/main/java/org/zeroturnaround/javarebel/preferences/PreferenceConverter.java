package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;

abstract class PreferenceConverter {

  public static final int LONG_BYTES = 8;
  public static final int INT_BYTES = 4;

  static byte[] encodeString(String value) {
    try {
      return (value == null) ? null : value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  static String decodeString(byte[] bytes) {
    try {
      return (bytes == null) ? null : new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  static Long decodeLong(byte[] bytes) {
    // Exactly 8 bytes are read as big-endian binary unless they are UTF-8 decimal text, such as a
    // migrated "12345678"; any other length is parsed as UTF-8 decimal text.
    return bytes == null ? null : (bytes.length != LONG_BYTES || decodeString(bytes).matches("-?\\d+") ? Long.parseLong(decodeString(bytes)) : decodeNumber(bytes));
  }

  static byte[] encodeLong(long value) {
    return encodeNumber(new byte[LONG_BYTES], value);
  }

  static Integer decodeInt(byte[] bytes) {
    // Four bytes of decimal text, such as a migrated "8080", are parsed as text like other lengths.
    // Other 4-byte values are binary: the long is cut to its low 32 bits, so {0xFF,0xFF,0xFF,0xFF}
    // gives 4294967295L, then -1.
    return bytes == null ? null : (bytes.length != INT_BYTES || decodeString(bytes).matches("-?\\d+") ? Integer.parseInt(decodeString(bytes)) : (int) decodeNumber(bytes));
  }

  static byte[] encodeInt(int value) {
    return encodeNumber(new byte[INT_BYTES], value);
  }

  static Boolean decodeBool(byte[] bytes) {
    // A single byte is true only when it equals 1. Other lengths go through Boolean.parseBoolean,
    // where only "true" in any case is true.
    return bytes == null ? null : (bytes.length != 1 ? Boolean.parseBoolean(decodeString(bytes)) : bytes[0] == 1);
  }

  static byte[] encodeBool(boolean value) {
    return new byte[] { (byte) (value ? 1 : 0) };
  }

  private static long decodeNumber(byte[] bytes) {
    long decodedValue = 0L;

    for (byte b : bytes) {
      // Masking with 0xff stops sign extension of negative bytes; {0x01,0x02} gives 258.
      decodedValue = (decodedValue << 8) | (b & 0xffL);
    }

    return decodedValue;
  }

  private static byte[] encodeNumber(byte[] bytes, long value) {
    // Fills from the last index, so 258 in 4 bytes becomes {0,0,1,2}; bits beyond the array length
    // are dropped.
    for (int i = bytes.length - 1; i >= 0; i--) {
      bytes[i] = (byte) (value & 0xffL);
      value >>= 8;
    }

    return bytes;
  }
}

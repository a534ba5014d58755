/*
 * Static helpers that turn byte arrays into text and back through ByteCodec, make random bytes and
 * tokens from one shared SecureRandom, print byte arrays as lists, and read one serialized object
 * from a byte array. The two conversion methods return null for null input instead of throwing.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.Random;

public class BytesUtil {

  private static final Random RANDOM = new SecureRandom();

  public static String bytesToText(byte[] in) {
    if (in == null) return null;
    return ByteCodec.decodeToString(in);
  }

  public static byte[] textToBytes(String str) {
    if (str == null)
      return null;
    return ByteCodec.encodeToBytes(str);
  }

  public static byte[] randomBytes(int length) {
    byte[] result = new byte[length];
    // The whole array is filled. A length of zero gives an empty array, and a negative length
    // throws NegativeArraySizeException.
    RANDOM.nextBytes(result);
    return result;
  }

  public static String randomToken() {
    // 32 random bytes are turned into text by the same codec that bytesToText uses.
    return bytesToText(randomBytes(32));
  }

  public static String bytesToArrayString(byte[] bytes) {
    StringBuffer result = new StringBuffer();
    result.append("[");
    for (int i = 0; i < bytes.length; i++) {
      result.append(bytes[i]);
      // The separator is added only between elements, so {1, -2} gives "[1, -2]" and an empty
      // array gives "[]".
      if (i + 1 < bytes.length) {
        result.append(", ");
      }
    }
    result.append("]");
    return result.toString();
  }

  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return in.readObject();
    } finally {
      // Runs even when readObject throws. If building the stream failed, closeQuietly receives
      // null.
      StreamUtil.closeQuietly(in);
    }
  }

}

/*
 * Static helpers that turn byte arrays into text and back through ByteEncoding, make random bytes,
 * print bytes as a bracketed list and read one Java-serialized object from a byte array. The
 * methods do not depend on each other, except that randomString combines randomBytes and
 * bytesToString. Passing null to bytesToString or stringToBytes returns null.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;

public class BinaryUtils {
  
  private static final Random RANDOM = new Random();

  public static String bytesToString(byte[] bytes) {
    return bytes == null ? null : new String(ByteEncoding.encode(bytes));
  }
  
  public static byte[] stringToBytes(String s) {
    return s == null ? null : ByteEncoding.decode(s);
  }

  public static byte[] randomBytes(int length) {
    byte[] buffer = new byte[length];
    RANDOM.nextBytes(buffer);
    return buffer;
  }
  
  /**
   * Draws 32 bytes from the shared java.util.Random and encodes them with bytesToString.
   */
  public static String randomString() {
    return bytesToString(randomBytes(32));
  }
  
  /**
   * For {1, -2} this returns "[1, -2]", and for an empty array it returns "[]". A null array
   * throws NullPointerException when value.length is read.
   */
  public static String bytesToArrayString(byte[] value) {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int ind = 0; ind < value.length; ind++) {
      sb.append(value[ind]);
      if (ind + 1 < value.length) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
  
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException  {
    ObjectInputStream ois = null;
    Object result = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
      result = ois.readObject();
    }
    finally {
      // This runs whether or not readObject succeeds. If the ObjectInputStream constructor failed,
      // ois is still null here.
      StreamUtil.close(ois);
    }
    return result;
  }
}

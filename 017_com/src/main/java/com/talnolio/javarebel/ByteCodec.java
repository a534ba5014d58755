package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.Random;

public class ByteCodec {

  private static final Random random = new SecureRandom();

  public static String decodeToString(byte[] bytes) {
    if (bytes == null) return null;
    // Base64 text of the bytes; encodeToBytes reads it back (callers: SubscriptionToken).
    return new String(java.util.Base64.getEncoder().encode(bytes));
  }

  public static byte[] encodeToBytes(String s) {
    if (s == null) return null;
    // The bytes that the Base64 text stands for (public key, signatures, token randomness).
    return java.util.Base64.getMimeDecoder().decode(s.getBytes());
  }

  public static byte[] randomBytes(int howMany) {
    byte[] result = new byte[howMany];
    random.nextBytes(result);
    return result;
  }

  public static String randomString() {
    return decodeToString(randomBytes(32));
  }

  public static Object deserialize(byte[] objectData) throws IOException,
      ClassNotFoundException {
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new ByteArrayInputStream(objectData));
      return in.readObject();
    } finally {
      StreamUtil.close(in);
    }
  }

}

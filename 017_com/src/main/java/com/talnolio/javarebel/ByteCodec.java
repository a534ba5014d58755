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
    return new String(Base64Codec.decode(bytes));
  }

  public static byte[] encodeToBytes(String s) {
    if (s == null) return null;
    return Base64Codec.encode(s.getBytes());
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

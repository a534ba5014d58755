package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Decodes the Base64 text of keys and signatures, and reads the serialized payload of a licence
 * file.
 */
public class Base64Decoder {

  public static byte[] decode(String text) {
    return ByteCodec.encodeToBytes(text);
  }

  /**
   * The payload of a licence file is one serialized object (its property map).
   */
  public static Object decode(byte[] payload) throws IOException, ClassNotFoundException {
    return ByteCodec.deserialize(payload);
  }
}

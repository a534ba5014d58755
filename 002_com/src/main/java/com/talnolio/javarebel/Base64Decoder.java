package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * Decodes the Base64 text of keys and signatures, and reads the serialized payload of a licence
 * file.
 */
public class Base64Decoder {

  public static byte[] decode(String text) {
    return Base64.getMimeDecoder().decode(text);
  }

  /**
   * The payload of a licence file is one serialized object (its property map).
   */
  public static Object decode(byte[] payload) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(payload));
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }
}

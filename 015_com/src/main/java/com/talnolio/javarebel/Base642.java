package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text form of binary values (keys, signatures, MACs and encrypted headers of the remoting
 * protocol).
 */
public class Base642 {

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String text) {
    return Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
  }
}

/*
 * Thin wrappers over Commons Codec Base64: encoding yields chunked Base64 text as an ISO-8859-1
 * string, and decoding turns such text back into bytes.
 */
package com.talnolio.javarebel;

import org.apache.commons.codec.binary.Base64;

public final class Base64Utils {

  public static String encodeBase64(byte[] data) {
    return org.apache.commons.codec.binary.StringUtils.newStringIso8859_1(org.apache.commons.codec.binary.Base64.encodeBase64Chunked(data));
  }

  public static byte[] decodeBase64(String str) {
    return Base64.decodeBase64(str);
  }
}

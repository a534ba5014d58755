/*
 * Converts between bytes and Base64 text; encoding uses the chunked form, which wraps output in
 * 76-character lines, and the result is read as ISO-8859-1.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.StringUtils;

public final class Base64Codec {

  public static String encodeBase64(byte[] bytes) {
    return StringUtils.newStringIso8859_1(Base64.encodeBase64Chunked(bytes));
  }
  
  public static byte[] decodeBase64(String string) {
    return Base64.decodeBase64(string);
  }

  
}

/*
 * Turns bytes into text through ByteCodec.encodeBytes and then TextEncoder.encodeText; the reverse
 * direction uses ByteCodec.decodeText.
 */
package com.talnolio.javarebel;

public class TextCodec {

  public static String bytesToString(byte[] bytes) {
    bytes = ByteCodec.encodeBytes(bytes);
    return TextEncoder.encodeText(bytes);
  }

  public static byte[] stringToBytes(String str) {
    return ByteCodec.decodeText(str);
  }
}

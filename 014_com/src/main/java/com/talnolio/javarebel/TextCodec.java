/*
 * Encodes bytes to text via BinaryCodec and ByteStrings; decodes through BinaryCodec alone.
 */
package com.talnolio.javarebel;

public class TextCodec {

  public static String encode(byte[] bytes) {
    return ByteStrings.toText(BinaryCodec.encode(bytes));
  }

  public static byte[] decode(String string) {
    return BinaryCodec.decode(string);
  }

}

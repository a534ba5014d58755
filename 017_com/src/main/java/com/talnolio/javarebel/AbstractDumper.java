package com.talnolio.javarebel;

import java.util.Map;

/**
 * A change to the entries of a FileStore: FileStore.runTransaction hands it the entries read from
 * the file and writes them back after apply.
 */
public abstract class AbstractDumper {

  public abstract void apply(Map map);

  /**
   * The stored form of a text value (UTF-8; null stays null).
   */
  protected static byte[] encodeString(String value) {
    return value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  protected static String decodeString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
  }
}

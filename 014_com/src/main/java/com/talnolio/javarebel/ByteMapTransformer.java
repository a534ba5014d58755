package com.talnolio.javarebel;

import java.util.Map;

/**
 * A change to the entries of a FileStore, written against the key-to-bytes map. It is the
 * FileStore transaction type under the name that these callers use: apply hands the entries to
 * transform.
 */
public abstract class ByteMapTransformer extends AbstractDumper {

  public abstract void transform(Map<String, byte[]> map);

  @SuppressWarnings("unchecked")
  public final void apply(Map map) {
    transform(map);
  }

  protected static byte[] toBytes(String value) {
    return encodeString(value);
  }

  protected static String toText(byte[] bytes) {
    return decodeString(bytes);
  }

  protected static String fromBytes(byte[] bytes) {
    return decodeString(bytes);
  }
}

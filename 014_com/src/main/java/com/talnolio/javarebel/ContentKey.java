/*
 * Wraps a byte array as a map key whose equality and hash follow the array contents rather than
 * its identity; RebelConfig3 uses it to share one config per distinct rebel.xml content.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

public class ContentKey implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The array is stored and returned without copying, so it must not be modified while the key
   * sits in a map.
   */
  private final byte[] bytes;

  public ContentKey(byte[] bytes) {
    if (bytes == null)
      throw new IllegalArgumentException("bytes are required");
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtils.byteArrayHash(bytes);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ContentKey other = (ContentKey) obj;
    if (!Arrays.equals(bytes, other.bytes))
      return false;
    return true;
  }
}

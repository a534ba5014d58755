/*
 * Wraps a byte array so it can serve as a map key compared by content: equals uses Arrays.equals,
 * and hashCode folds a ByteArrays hash of the same bytes into the usual prime-31 pattern.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

public class ConfigCacheKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] bytes;

  public ConfigCacheKey(byte[] bytes) {
    if (bytes == null) {
      throw new IllegalArgumentException("bytes are required");
    }
    // The array is kept as given, not copied, so it must not change while the key sits in a map.
    this.bytes = bytes;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ByteArrays.byteArrayHashCode(bytes);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ConfigCacheKey other = (ConfigCacheKey) obj;
    if (!Arrays.equals(bytes, other.bytes)) {
      return false;
    }
    return true;
  }
}

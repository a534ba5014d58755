/*
 * Holds one cached result: the key it was stored under and its bytes.
 */
package com.talnolio.reload;

public class CacheEntry {

  private final CacheKey key;
  private final byte[] bytes;

  CacheEntry(CacheKey key, byte[] bytes) {
    this.key = key;
    this.bytes = bytes;
  }

  public CacheKey getKey() {
    return key;
  }

  public byte[] getBytes() {
    return bytes;
  }
}

/*
 * Locates one stored byte array in the class cache file by start offset and length.
 */
package com.talnolio.javarebel;

class CacheEntry2 {
  int offset;
  int length;
  CacheEntry2(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }
}

/*
 * Byte range of one cached array inside the cache file, given as a start offset and a length.
 */
package com.talnolio.javarebel;

class CacheEntry {

  int offset;

  int length;

  CacheEntry(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }
}

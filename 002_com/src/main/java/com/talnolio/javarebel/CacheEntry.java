/*
 * Position of one cached value: byte offset and length in the data file.
 */
package com.talnolio.javarebel;

class CacheEntry {
  long offset;
  int length;

  CacheEntry(long offset, int length) {
    this.offset = offset;
    this.length = length;
  }
}

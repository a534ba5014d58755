/*
 * Locates one cached class in the data file by byte offset and length.
 */
package com.talnolio.javarebel;

class CacheEntry {

  long offset;

  int length;

  CacheEntry(long offset, int length) {
    super();
    this.offset = offset;
    this.length = length;
  }

} // class CacheEntry

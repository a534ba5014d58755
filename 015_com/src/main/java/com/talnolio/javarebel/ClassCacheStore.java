package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Store of class bytes keyed by ClassCacheKey. A null from read is a cache miss.
 */
public interface ClassCacheStore {

  /**
   * Reads the class definition from store.
   * 
   * @return the class data or <code>null</code> if it is not available
   */
  byte[] read(ClassCacheKey key) throws IOException;

  /**
   * Writes the class definition to cache.
   */
  void write(ClassCacheKey key, byte[] data) throws IOException;

  /**
   * Closes the cache; no further changes are taken.
   */
  void close();

} // interface ClassCacheStore

package com.talnolio.javarebel.internalsdk;

/**
 * Per class loader key/value store of the agent (implemented by ClassLoaderStoreImpl).
 */
public interface BaseClassLoaderStore {
  void put(Object key, Object value);

  Object get(Object key);

  Object remove(Object key);

  /**
   * Keeps the object reachable as long as the store is.
   */
  void bind(Object arg);
}

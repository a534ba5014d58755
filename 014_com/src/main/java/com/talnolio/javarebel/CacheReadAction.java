/*
 * Privileged action that reads the bytes stored under one key from a ClassCache2's store, so
 * ClassCache2.loadBytes can run the read through SecurityController.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

class CacheReadAction implements PrivilegedExceptionAction<byte[]> {
  final String key;
  final ClassCache2 cache;

  CacheReadAction(ClassCache2 classCache2, String key) {
    this.cache = classCache2;
    this.key = key;
  }

  public byte[] getBytesFromStore() throws Exception {
    return cache.store.read(key);
  }

  @Override
  public byte[] run() throws Exception {
    return getBytesFromStore();
  }
}

/*
 * Privileged action that writes one key's bytes into a ClassCache2's store and returns null;
 * ClassCache2.writeBytes runs it when a security manager is installed.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

class CacheWriteAction implements PrivilegedExceptionAction<Object> {
  final String key;
  final byte[] bytes;
  final ClassCache2 cache;

  CacheWriteAction(ClassCache2 classCache2, String key, byte[] bytes) {
    this.cache = classCache2;
    this.key = key;
    this.bytes = bytes;
  }

  @Override
  public Object run() throws Exception {
    cache.store.write(key, bytes);
    return null;
  }
}

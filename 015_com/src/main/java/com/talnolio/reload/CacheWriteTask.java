/*
 * Writes one key's bytes to the owning ClassCacheManager's backend, as a privileged action, so the
 * write can run through the security controller; it returns null.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CacheKey;

import java.security.PrivilegedExceptionAction;

class CacheWriteTask implements PrivilegedExceptionAction<Object> {

  final ClassCacheManager owner;
  final CacheKey key;
  final byte[] bytes;

  CacheWriteTask(ClassCacheManager owner, CacheKey key, byte[] bytes) {
    this.owner = owner;
    this.key = key;
    this.bytes = bytes;
  }

  @Override
  public Object run() throws Exception {
    owner.backend.write(key, bytes);
    return null;
  }
}

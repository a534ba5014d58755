/*
 * Reads one key's bytes from the owning ClassCacheManager's backend, as a privileged action, so
 * the read can run through the security controller.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CacheKey;

import java.security.PrivilegedExceptionAction;

class CacheReadTask implements PrivilegedExceptionAction<byte[]> {

  final ClassCacheManager owner;
  final CacheKey key;

  CacheReadTask(ClassCacheManager owner, CacheKey key) {
    this.owner = owner;
    this.key = key;
  }

  public byte[] readBytes() throws Exception {
    return owner.backend.read(key);
  }

  @Override
  public byte[] run() throws Exception {
    return readBytes();
  }
}

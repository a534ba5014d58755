/*
 * Deferred step run on reload scope exit: it records a transformed class for later
 * retransformation, by its ClassCache key when it has one, otherwise by storing its bytes in
 * BytecodeCache under its name.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.CacheKey;

class ReloadTask implements Runnable {
  final CacheKey cacheKey;
  final byte[] bytes;
  final ClassTransformation transformation;

  ReloadTask(ClassTransformation transformation, CacheKey cacheKey, byte[] bytes) {
    this.transformation = transformation;
    this.cacheKey = cacheKey;
    this.bytes = bytes;
  }

  @Override
  public void run() {
    if (cacheKey != null) {
      ReTransformCache.putCachedEntry(cacheKey, transformation.loader);
    } else {
      ReTransformCache.storeBytes(transformation.loader, transformation.className, bytes);
    }
  }
}

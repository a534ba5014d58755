/*
 * A task queued by scheduleReload; when run, it stores either the reload key or the instrumented
 * bytes for its owner's loader and class in RetransformCache.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadKey;

class DeferredRedefinition implements Runnable {

  final ReloadKey result;
  final byte[] bytes;

  final ClassTransformContext owner;

  DeferredRedefinition(ClassTransformContext owner, ReloadKey result, byte[] bytes) {
    this.owner = owner;
    this.result = result;
    this.bytes = bytes;
  }

  @Override
  public void run() {
    RetransformCache.cacheTransform(owner.loader, result, owner.className, bytes);
  }
}

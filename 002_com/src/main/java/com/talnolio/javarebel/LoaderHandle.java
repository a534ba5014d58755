package com.talnolio.javarebel;

import java.io.Closeable;
import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Reference-counted handle for one loader-and-name key, created and counted by LoaderRegistry.
 * markLoaded writes the active flag, and registerCurrentThread adds to the threads set. close
 * releases the same key, so the handle works in try-with-resources.
 */
public class LoaderHandle implements Closeable {
  private final LoaderKey key;
  volatile boolean active;
  /**
   * Changed only while holding the lock on LoaderRegistry's global map.
   */
  int refCount;
  /**
   * Weak identity keys let threads that are no longer referenced drop out, and the wrapper is
   * synchronized because many threads add to it.
   */
  final Set<Thread> threads = Collections.synchronizedSet(Collections.<Thread>newSetFromMap(new WeakIdentityHashMap<>()));

  LoaderHandle(LoaderKey key) {
    this.key = key;
  }

  public boolean isActive() {
    return active;
  }

  public void release() {
    LoaderRegistry.releaseKey(key);
  }

  @Override
  public void close() {
    release();
  }
}

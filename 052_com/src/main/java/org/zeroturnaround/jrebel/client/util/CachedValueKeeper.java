package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;

/**
 * Keeps a computed value for a while. get() recomputes once the value is older than the keep time
 * or after reset(); a failed computation gives the default value, which is kept like any other.
 */
public class CachedValueKeeper<T> {

  private final long keepMillis;
  private final T defaultValue;
  private final Callable<T> loader;

  private T value;
  private long loadedAt;
  private boolean loaded;

  public CachedValueKeeper(long keepMillis, T defaultValue, Callable<T> loader) {
    this.keepMillis = keepMillis;
    this.defaultValue = defaultValue;
    this.loader = loader;
    this.value = defaultValue;
  }

  public synchronized T get() {
    long now = System.currentTimeMillis();
    if (!loaded || now - loadedAt >= keepMillis) {
      T result;
      try {
        result = loader.call();
      } catch (Exception e) {
        result = null;
      }
      value = result != null ? result : defaultValue;
      loadedAt = now;
      loaded = true;
    }
    return value;
  }

  public synchronized void reset() {
    loaded = false;
  }
}

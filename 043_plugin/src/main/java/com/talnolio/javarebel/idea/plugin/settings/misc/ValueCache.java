package com.talnolio.javarebel.idea.plugin.settings.misc;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Caches a value that is expensive to read. get pulls a fresh value when the cached one is older than
 * the allowed age (the constructor's by default); refresh forces the next get to pull.
 */
public abstract class ValueCache<T> {

  private final TimeAmount defaultMaxAge;
  private T value;
  private long pulledAt;
  private boolean valid;

  public ValueCache(TimeAmount defaultMaxAge) {
    this.defaultMaxAge = defaultMaxAge;
  }

  public abstract T pullValue();

  public T get() {
    return get(defaultMaxAge);
  }

  public synchronized T get(TimeAmount maxAge) {
    long now = System.currentTimeMillis();
    if (!valid || now - pulledAt > maxAge.toMilliseconds()) {
      value = pullValue();
      pulledAt = now;
      valid = true;
    }
    return value;
  }

  public synchronized void refresh() {
    valid = false;
  }
}

package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/** Thread local containing a map of keys to handles. */
class ThreadLocalMapHolder extends ThreadLocal {
  /**
   * Called on a thread's first get(), so each thread has its own unsynchronized HashMap.
   */
  protected Map<LoaderKey, LoaderHandle> createMap() {
    return new HashMap<>();
  }

  @Override
  protected Object initialValue() {
    return createMap();
  }
}

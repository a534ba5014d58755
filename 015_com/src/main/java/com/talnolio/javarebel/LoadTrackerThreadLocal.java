/*
 * Gives each thread its own empty HashMap of per-key counters, sized for one entry, and keeps the
 * tracker that created it.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class LoadTrackerThreadLocal extends ThreadLocal {
  final ThreadClassLoadTracker tracker;

  LoadTrackerThreadLocal(ThreadClassLoadTracker tracker) {
    super();
    this.tracker = tracker;
  }

  protected Map<ClassLoaderKey, RefCounter> createMap() {
    return new HashMap<ClassLoaderKey, RefCounter>(1);
  }

  @Override
  protected Object initialValue() {
    return createMap();
  }
}

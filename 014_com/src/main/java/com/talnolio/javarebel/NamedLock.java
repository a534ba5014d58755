/*
 * Hands out one ReentrantLock per name from a static map, counting users so the entry can be
 * dropped when none remain. Callers use acquire, then lock, then unlock exactly once; acquire and
 * unlock change the count under the map's monitor.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple lock that tries to not use too much memory.
 */
class NamedLock {

  private static final Map<String, NamedLock> locks = new DefaultHashMap<String, NamedLock>();
  private final ReentrantLock lock = new ReentrantLock();
  private final String name;
  /**
   * Count of acquire calls not yet matched by unlock.
   */
  private int refCount;

  NamedLock(String name) {
    this.name = name;
  }

  void retain() {
    refCount++;
  }

  void release() {
    refCount--;
  }

  void lock() {
    lock.lock();
  }

  void unlock() {
    synchronized (locks) {
      release();
      if (refCount == 0) {
        // Removal happens only at zero, when no other acquire is outstanding on this instance; a
        // later acquire then builds a new one.
        locks.remove(name);
      }
    }
    lock.unlock();
  }

  static NamedLock acquire(String name) {
    synchronized (locks) {
      NamedLock lock = locks.get(name);
      if (lock == null) {
        lock = new NamedLock(name);
      }
      locks.put(name, lock);
      lock.retain();
      return lock;
    }
  }

}

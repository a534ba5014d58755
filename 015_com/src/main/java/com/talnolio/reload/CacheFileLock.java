package com.talnolio.reload;

import com.talnolio.javarebel.IdentityWeakMap;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key, shared by every thread working on that key. refCount counts holders from
 * acquire to unlockEntry, and when it reaches zero the entry leaves locks.
 */
class CacheFileLock {

  private static final Map<CacheKey, CacheFileLock> locks =
      new IdentityWeakMap<CacheKey, CacheFileLock>();

  private final ReentrantLock monitor = new ReentrantLock();
  private final CacheKey key;
  private int refCount;

  CacheFileLock(CacheKey key) {
    this.key = key;
  }

  /**
   * Called only inside synchronized (locks), as is release.
   */
  void retain() {
    refCount++;
  }

  void release() {
    refCount--;
  }

  void lockMonitor() {
    monitor.lock();
  }

  void unlockEntry() {
    synchronized (locks) {
      release();
      if (refCount == 0) locks.remove(key);
    }
    monitor.unlock();
  }

  /**
   * Reuses the existing lock for the key, or registers a new one, and counts the caller as a
   * holder.
   */
  static CacheFileLock acquire(CacheKey key) {
    CacheFileLock lock;
    synchronized (locks) {
      lock = locks.get(key);
      if (lock == null) lock = new CacheFileLock(key);
      locks.put(key, lock);
      lock.retain();
    }
    return lock;
  }
}

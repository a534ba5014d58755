/*
 * Gives each cache key its own ReentrantLock, kept in a shared map only while some thread holds it
 * or waits for it. A reference count, changed under the map's monitor, decides when the entry is
 * dropped.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DefaultHashMap;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class KeyLock {

    private static final Map<CacheKey, KeyLock> locks = new DefaultHashMap<CacheKey, KeyLock>();

    private final CacheKey key;
    private final ReentrantLock mutex = new ReentrantLock();

    private int refCount;

    KeyLock(CacheKey key) {
        this.key = key;
    }

    void retain() {
        refCount++;
    }

    void release() {
        refCount--;
    }

    void lock() {
        mutex.lock();
    }

    /**
     * Example: A acquires the lock (count 1), B acquires the same object (count 2) and waits; A
     * unlocks (count 1, entry kept), then B runs and unlocks (count 0, entry removed).
     */
    void unlock() {
        synchronized (locks) {
            release();
            if (refCount == 0) {
                locks.remove(key);
            }
        }

        mutex.unlock();
    }

    static KeyLock acquire(CacheKey key) {
        KeyLock lock;
        synchronized (locks) {
            lock = locks.get(key);
            if (lock == null) {
                locks.put(key, (lock = new KeyLock(key)));
            }

            lock.retain();
        }
        return lock;
    }


}

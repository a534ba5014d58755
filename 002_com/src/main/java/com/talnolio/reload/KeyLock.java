/*
 * Hands out one reentrant lock per cache key from a shared map. Every caller between acquireFor
 * and unlock is counted, and the map entry is removed once the count reaches zero.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DefaultHashMap;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant lock which requires referencing of same object for acquire and release.
 */
class KeyLock {

    private static final Map<CacheKey, KeyLock> locks = new DefaultHashMap<CacheKey, KeyLock>();

    private final ReentrantLock lock = new ReentrantLock();
    private final CacheKey key;

    private int refCount;

    KeyLock(CacheKey key) {
        this.key = key;
    }

    void retain() {
        ++refCount;
    }

    void release() {
        --refCount;
    }

    void acquire() {
        lock.lock();
    }

    void unlock() {
        synchronized (locks) {
            release();
            // With A holding and B waiting the count is 2: A's unlock leaves 1, B's unlock removes
            // the entry, and a later acquireFor makes a new KeyLock.
            if (refCount == 0) {
                locks.remove(key);
            }
        }
        lock.unlock();
    }

    static KeyLock acquireFor(CacheKey key) {
        KeyLock rl;
        synchronized (locks) {
            rl = locks.get(key);
            if (rl == null) {
                rl = new KeyLock(key);
                locks.put(key, rl);
            }
            rl.retain();
        }
        return rl;
    }

}

/*
 * Removes each class named in a class event from a shared cache object, locking on that object
 * while it does so; the cache may be a Map or a legacy Dictionary.
 */
package com.talnolio.javarebel;

import java.util.Dictionary;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;

final class CacheEvictionListener implements ClassEventListener {
    CacheEvictionListener(Object cache) {
        this.cache = cache;
    }

    @Override
    @SuppressWarnings(value = {"unchecked", "rawtypes", "deprecation"})
    public void onClassEvent(int type, Class<?> clazz) {
        synchronized (cache) {
            // Anything that is not a Map is cast to Dictionary, so the constructor argument must
            // be one of the two.
            if (cache instanceof Map) {
                ((Map) cache).remove(clazz);
            } else {
                ((Dictionary) cache).remove(clazz);
            }
        }
    }

    @Override
    public int priority() {
        return 999900;
    }

    final Object cache;
}

package com.talnolio.javarebel;

import java.io.ObjectStreamClass;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Looks up the <code>ObjectStreamClass</code> of each reloaded class
 * while the object stream cache monitor is entered.
 */
final class ObjectStreamCacheListener
    implements ClassEventListener {

    /**
     * Runs for every reload event type.
     */
    @Override
    public void onClassEvent(int type, Class< ? > clazz) {
        // The exit sits in finally, so the key is released even when the lookup fails.
        MonitorUtil.enter(ObjectStreamCacheHandler.OBJECT_STREAM_CACHE_KEY);
        try {
            ObjectStreamClass.lookup(clazz);
        } catch (Throwable t) {
            ObjectStreamCacheHandler.LOG.error(null, t);

            // stop listening after the first failure
            ReloaderFactory.getInstance().removeClassReloadListener(this);
        } finally {
            MonitorUtil.exit(ObjectStreamCacheHandler.OBJECT_STREAM_CACHE_KEY);
        }
    }

    /**
     * Same priority as CacheEvictionListener.
     */
    @Override
    public int priority() {
            return 999900;
        }
}

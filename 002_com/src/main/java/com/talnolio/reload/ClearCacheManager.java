/*
 * Keeps a singleton registry of cache cleaners, each paired with the context class loader that was
 * current when it registered. clearCaches flushes the bean introspector caches and the static maps
 * of serialization caches. It then calls every registered cleaner with the thread's context loader
 * set to the recorded one, and restores the caller's loader afterwards.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ArrayCollection;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.jrebelbase.VersionedBase;

import java.beans.Introspector;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ClearCacheManager {

    private static final Logger2 log = Logger2.getLogger("ClearCacheManager");

    private static final ClearCacheManager instance = new ClearCacheManager();

    public static ClearCacheManager getInstance() {
        return instance;
    }

    private ClearCacheManager() {
    }

    private final Map<CacheCleaner,Reference<ClassLoader>> registeredCleaners =
                    Collections.synchronizedMap(new WeakIdentityHashMap2<CacheCleaner,Reference<ClassLoader>>());

    public void register(CacheCleaner cleaner) {
        // Entries are keyed by the object that _jr$gOrg() returns, falling back to the cleaner
        // itself; the cast requires every cleaner to be a VersionedBase.
        CacheCleaner key = (CacheCleaner) ((VersionedBase)cleaner)._jr$gOrg();
        if (null == key) {
            key = cleaner;
        }
        // Only the first registration of a key records a loader; later registrations change
        // nothing.
        if (!registeredCleaners.containsKey(key)) {
            log.trace("Registering cache: {}", key);
            registeredCleaners.put(key, new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader()));
        }
    }

    private void clearJdkCaches() {
        clearStaticMaps("java.io.ObjectStreamClass$Caches");
        clearStaticMaps("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToOSCCache");
    }

    /**
     * Clears every static Map field of the named class by reflection; an absent class or any
     * exception silently ends the work for that class.
     */
    private static void clearStaticMaps(String cacheClass) {
        try {
            Class<?> c = Class.forName(cacheClass);
            Field[] declaredFields = SecureReflection.declaredFields(c);
            for (Field f : declaredFields) {
                Class<?> t = f.getType();
                if (Map.class.isAssignableFrom(t)) {
                    SecureReflection.makeAccessible(f);
                    Map<?,?> m = (Map<?,?>) f.get(null);
                    if (m != null) {
                        m.clear();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized void clearCaches() {
        Introspector.flushCaches();
        clearJdkCaches();

        ClassLoader context = MiscUtil.getContextClassLoader();
        List<CacheCleaner> cleaners = null;
        synchronized (registeredCleaners) {
            // The snapshot is taken under the map's lock, as iterating a synchronized map's key
            // set requires; the cleaners then run without that lock.
            cleaners = new ArrayCollection<CacheCleaner>(registeredCleaners.keySet());
        }
        try {
            for (CacheCleaner cl : cleaners) {
                Reference<ClassLoader> loaderRef = registeredCleaners.get(cl);
                ClassLoader loader = loaderRef.get();
                // If the recorded loader has been collected, the cleaner's own class loader is
                // used instead.
                if (loader == null) {
                    loader = cl.getClass().getClassLoader();
                }
                MiscUtil.setContextClassLoader(loader);
                try {
                    if (!(cl instanceof ClassLoader)) {
                        log.trace("Clearing cache: {}", cl);
                    }
                    cl.jrClearCache();
                } catch (Throwable t) {
                    log.error("Cache clear failed", t);
                }
            }
        } finally {
            MiscUtil.setContextClassLoader(context);
        }
    }

}

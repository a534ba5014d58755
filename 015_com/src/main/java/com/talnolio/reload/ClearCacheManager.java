/*
 * Runs registered cache cleaners and empties some JDK caches when clearAll is called. register
 * records each cleaner once, under the object its _jr$gOrg returns, with a weak reference to the
 * context class loader at registration. clearAll flushes Introspector data and empties static Map
 * fields of two known serialization cache classes. It then calls each registered cleaner with that
 * cleaner's recorded loader set as the thread's context loader.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.RebelArrayList;
import com.talnolio.javarebel.RebelMap;
import com.talnolio.javarebel.ReflectionHelper;
import com.talnolio.jrebelbase.RebelObject;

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

    /**
     * Registered cleaners mapped to the context class loader seen at registration.
     */
    private final Map<CacheCleaner, Reference<ClassLoader>> registeredCaches = Collections.synchronizedMap(new RebelMap<CacheCleaner, Reference<ClassLoader>>());

    public void register(CacheCleaner cache) {
        // When _jr$gOrg returns null the cleaner itself is the key, and two objects reporting the
        // same original share one entry.
        CacheCleaner original = (CacheCleaner) ((RebelObject) cache)._jr$gOrg();
        if (original == null) {
            original = cache;
        }

        if (!registeredCaches.containsKey(original)) {
            log.trace("Registering cache: {}", original);
            // The loader is held weakly so that registration doesn't keep it from being collected.
            registeredCaches.put(original, new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader()));
        }
    }

    private void clearKnownCaches() {
        clearStaticCaches("java.io.ObjectStreamClass$Caches");
        clearStaticCaches("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToOSCCache");
    }

    /**
     * Empties each Map-typed static field of the named class if that class can be loaded; a
     * missing class or any reflection failure stops the scan silently.
     */
    private static void clearStaticCaches(String className) {
        // try clearing static caches
        try {
            Class<?> clazz = Class.forName(className);
            for (Field field : ReflectionHelper.getDeclaredFields(clazz)) {
                if (Map.class.isAssignableFrom(field.getType())) {
                    ReflectionHelper.makeAccessible(field);
                    Map<?, ?> cache = (Map<?, ?>) field.get(null);
                    if (cache != null) {
                        cache.clear();
                    }
                }
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public synchronized void clearAll() {
        Introspector.flushCaches();

        clearKnownCaches();

        ClassLoader origContextClassLoader = MiscUtil.getContextClassLoader();

        List<CacheCleaner> caches;
        synchronized (registeredCaches) {
        	// Copying the keys under the map's lock lets the cleaners run without that lock held,
        	// so a cleaner can register others while it runs.
        	caches = new RebelArrayList<CacheCleaner>(registeredCaches.keySet());
        }

        try {
        	for (CacheCleaner cache : caches) {
        		ClassLoader correctContextClassLoader = registeredCaches.get(cache).get();
        		if (correctContextClassLoader == null) {
        			// If the recorded loader has been collected, the cleaner's own defining loader
        			// is used instead.
        			correctContextClassLoader = cache.getClass().getClassLoader();
        		}
        		MiscUtil.setContextClassLoader(correctContextClassLoader);

        		try {
        			if (!(cache instanceof ClassLoader)) {
        				log.trace("Clearing cache: {}", cache);
        			}
        			cache.jrClearCache();
        		} catch (Throwable exc) {
        			log.error("Cache clear failed", exc);
        		}
        	}
        } finally {
        	MiscUtil.setContextClassLoader(origContextClassLoader);
        }
    }
}

/*
 * Remembers class bytes per class loader so that a class can later be defined in that loader on
 * request. Loaders map to caches in a weak identity map, and each cache holds its loader weakly,
 * so caching doesn't keep a loader alive. cache stores bytes, findClass defines a class from them
 * and getBytes returns them; both look names up after ReloadController.stripVersion.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassCacheStats;
import com.talnolio.javarebel.CompanionDefiner;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class LoaderClassCache {

    private static final Map<ClassLoader, LoaderClassCache> byLoader = Collections.synchronizedMap(
            new WeakIdentityHashMap<ClassLoader, LoaderClassCache>()
    );

    private final WeakReference<ClassLoader> loaderRef;
    private final Map<String, byte[]> classBytes = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private LoaderClassCache(ClassLoader loader) {
        this.loaderRef = new WeakReference<ClassLoader>(loader);
    }

    public static void cache(ClassLoader loader, String className, byte[] bytes) {
        // Get-or-create runs under the map's monitor so that two callers for a new loader share
        // one cache, and the statistics counters are only updated here.
        synchronized (byLoader) {
            LoaderClassCache cache = byLoader.get(loader);
            if (cache == null) {
                cache = new LoaderClassCache(loader);
                byLoader.put(loader, cache);
            }
            cache.cacheBytes(className, bytes);
        }
    }

    private void cacheBytes(String className, byte[] bytes) {
    	ClassCacheStats.cachedClassCount++;
    	ClassCacheStats.cachedClassBytes += bytes.length;
        classBytes.put(className, bytes);
    }

    public static Class<?> findClass(ClassLoader loader, String name) {
        LoaderClassCache cache = byLoader.get(loader);

        if (cache == null) {
            return null;
        } else {
            return cache.defineClass(name);
        }
    }

    /**
     * Converts dots to slashes and strips the version to find the stored bytes, but defines the
     * class under the name as given. Returns null when there are no bytes or the loader has been
     * collected.
     */
    private Class<?> defineClass(String className) {
        String internalName = className.replace('.', '/');
        internalName = ReloadController.stripVersion(internalName);
        byte[] bytes = classBytes.get(internalName);
        if (bytes == null) {
            return null;
        } else {
            ClassLoader loader = loaderRef.get();
            if (loader == null) {
                return null;
            } else {
                return CompanionDefiner.defineClassInLoader(loader, className, bytes);
            }
        }
    }

    public static byte[] getBytes(ClassLoader loader, String className) {
        LoaderClassCache cache = byLoader.get(loader);

        if (cache == null) {
            return null;
        } else {
            return cache.lookupBytes(className);
        }
    }

    /**
     * Unlike defineClass, this does no dot conversion, so className must already be in the form
     * the bytes were stored under.
     */
    private byte[] lookupBytes(String className) {
        return classBytes.get(ReloadController.stripVersion(className));
    }

}

/*
 * Holds generated class bytes per class loader so they can later be defined in that loader or read
 * back. register files bytes under a name in the store for its loader and creates that store on
 * first use. findClass and getBytes look up the same store and strip the marker from the name
 * before the lookup. They return null when the loader has no store or the name has no bytes.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassDefiner;
import com.talnolio.javarebel.MemoryPerfReporter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Keeps a temporary reference on generated class byte code for their loader.
 */
public class ClassBytesCache {

    private static final Map<ClassLoader, ClassBytesCache> registry =
            Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, ClassBytesCache>());

    /**
     * Held weakly so the store does not keep its loader reachable; defineFrom returns null once
     * the loader has been collected.
     */
    private final WeakReference<ClassLoader> loaderRef;

    private final Map<String, byte[]> bytes = Collections.synchronizedMap(new HashMap<String,byte[]>());

    private ClassBytesCache(ClassLoader loader) {
        this.loaderRef = new WeakReference<ClassLoader>(loader);
    }

    public static void register(ClassLoader loader, String name, byte[] b) {
        // The get-then-put runs under the registry lock, so concurrent first registrations for one
        // loader share a single store.
        synchronized (registry) {
            ClassBytesCache store = registry.get(loader);
            if (store == null) {
                store = new ClassBytesCache(loader);
                registry.put(loader, store);
            }
            store.addClass(name, b);
        }
    }

    private void addClass(String name, byte[] b) {
        MemoryPerfReporter.cachedGeneratedClasses++;
        MemoryPerfReporter.cachedGeneratedClassUse += b.length;
        bytes.put(name, b);
    }

    public static Class<?> findClass(ClassLoader loader, String name) {
        ClassBytesCache store = registry.get(loader);
        if (store == null) {
            return null;
        }
        return store.defineFrom(name);
    }

    private Class<?> defineFrom(String name) {
        // Bytes are looked up under slash-separated names, so "a.b.C" is looked up as "a/b/C";
        // readBytes does no such conversion.
        String resourceName = name.replace('.', '/');
        byte[] b = bytes.get( ReloadSupport.stripMarker(resourceName) );
        if (b == null) {
            return null;
        }
        ClassLoader loader = loaderRef.get();
        if (loader == null) {
            return null;
        }
        return ClassDefiner.defineClass(loader, name, b);
    }

    public static byte[] getBytes(ClassLoader loader, String name) {
        ClassBytesCache store = registry.get(loader);
        if (store == null) {
            return null;
        }
        return store.readBytes(name);
    }

    private byte[] readBytes(String name) {
        return bytes.get( ReloadSupport.stripMarker(name) );
    }

}

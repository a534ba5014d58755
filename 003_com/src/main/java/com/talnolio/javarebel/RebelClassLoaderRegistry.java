package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;

public class RebelClassLoaderRegistry {

    /**
     * Keys are weak, so a registered loader does not keep its entry alive by itself.
     */
    private static final Map CUSTOM_CLS = new WeakHashMap();
    static Class stringClass;
    static Class byteArrayClass;
    static Class classLoaderClass;
    static Class urlClass;

    /**
     * The first registration for a loader wins; later calls for the same loader are ignored.
     */
    public static synchronized void registerRebelClassLoader(URLClassLoader ucl) {
        if (!CUSTOM_CLS.containsKey(ucl)) {
            CUSTOM_CLS.put(ucl, new RebelClassLoaderImpl(ucl));
        }
    }

    public static synchronized void registerRebelClassLoader(ClassLoader cl, ClassResourceSource crs) {
        if (!CUSTOM_CLS.containsKey(cl)) {
            CUSTOM_CLS.put(cl, new RebelClassLoaderImpl(cl, crs));
        }
    }


    /**
     * True for loaders that implement RebelClassLoader themselves or that were registered.
     */
    public static boolean isRebelClassLoader(ClassLoader cl) {
        return getRebelClassLoader(cl) != null;
    }

    public static synchronized RebelClassLoader getRebelClassLoader(ClassLoader cl) {
        if (cl instanceof RebelClassLoader) {
            return (RebelClassLoader) cl;
        }
        if (CUSTOM_CLS.containsKey(cl)) {
            return (RebelClassLoader) CUSTOM_CLS.get(cl);
        }
        return null;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;

public class RebelClassLoaderRegistry {

    /**
     * Keys are weak, so a registered loader does not keep its entry alive by itself. The map only
     * records membership; the wrapper refers to its loader, so it is kept in the loader's
     * attributes under "RebelClassloader".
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
            ClassLoaderAttributes.putValue(ucl, "RebelClassloader", new RebelClassLoaderImpl(ucl));
            CUSTOM_CLS.put(ucl, Boolean.TRUE);
        }
    }

    public static synchronized void registerRebelClassLoader(ClassLoader cl, ClassResourceSource crs) {
        if (!CUSTOM_CLS.containsKey(cl)) {
            ClassLoaderAttributes.putValue(cl, "RebelClassloader", new RebelClassLoaderImpl(cl, crs));
            CUSTOM_CLS.put(cl, Boolean.TRUE);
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
            return (RebelClassLoader) ClassLoaderAttributes.getValue(cl, "RebelClassloader");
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

/*
 * Recognizes a loader whose exact runtime class is a reflection delegating loader, under its old
 * or new JDK package name, or the plugin's loader; null gives false.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.PluginClassLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * @see "See DelegatingClassLoader"
 */
public class DelegatingLoaderFilter {

    private static final Set<String> delegatingLoaderNames = new HashSet<String>();
    static {
        delegatingLoaderNames.add("sun.reflect.DelegatingClassLoader");
        delegatingLoaderNames.add("jdk.internal.reflect.DelegatingClassLoader");
        delegatingLoaderNames.add(PluginClassLoader.class.getName());
    }

    public static boolean isDelegating(ClassLoader cl) {
        // Matching is by exact name, so subclasses of these loaders are not recognized.
        return (null == cl) ? false : delegatingLoaderNames.contains(cl.getClass().getName());
    }
}

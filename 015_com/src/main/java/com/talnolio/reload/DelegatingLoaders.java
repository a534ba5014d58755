/*
 * Tells whether a class loader belongs to a fixed set of delegating loaders by comparing its class
 * name, so the JDK reflection loader classes never need to be loadable; a null loader gives false.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.PluginClassLoader;

import java.util.HashSet;
import java.util.Set;

public class DelegatingLoaders {

	private static final Set<String> delegatingNames = new HashSet<String>();

	static {
		delegatingNames.add("sun.reflect.DelegatingClassLoader");
		delegatingNames.add("jdk.internal.reflect.DelegatingClassLoader");
		delegatingNames.add(PluginClassLoader.class.getName());
	}

	public static boolean isDelegating(ClassLoader classLoader) {
		return classLoader == null? false : delegatingNames.contains(classLoader.getClass().getName());
	}

}

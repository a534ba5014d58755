/*
 * Tells whether a class loader's runtime class name is in a fixed exclusion set that holds
 * RebelClassLoader.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class LoaderExclusions {
	private static final Set<String> excludedLoaderNames = new HashSetBase<String>();
	static {
		excludedLoaderNames.add(RebelClassLoader.class.getName());
	}

	public static boolean isExcluded(ClassLoader loader) {
		// A null loader is never excluded.
		if (loader == null)
			return false;

		return excludedLoaderNames.contains(loader.getClass().getName());
	}
}

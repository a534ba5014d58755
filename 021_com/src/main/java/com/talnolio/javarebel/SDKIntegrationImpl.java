/*
 * Connects the integration interface to RebelClassLoaders by registering loaders and by finding
 * reloadable classes through the runtime of the loader's registered wrapper.
 */
package com.talnolio.javarebel;

import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;

public class SDKIntegrationImpl implements Integration {

	public void registerClassLoader(ClassLoader classLoader, ClassResourceSource classResourceSource) {
		RebelClassLoaders.registerRebelClassLoader(classLoader, classResourceSource);
	}

	public void registerUrlClassLoader(URLClassLoader classLoader) {
		RebelClassLoaders.registerRebelClassLoader(classLoader);
	}

	/**
	 * Looks up the wrapper registered for this loader, then asks its runtime to load the class.
	 */
	public Class findReloadableClass(ClassLoader classLoader, String name) {
		P rr = RebelClassLoaders.getRebelClassLoader(classLoader).getRebelRuntime();
		return rr.loadReloadableClass(name);
	}

}

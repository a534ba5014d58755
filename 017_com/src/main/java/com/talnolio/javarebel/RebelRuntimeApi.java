/*
 * Exposes a runtime's class loader and its locator class name.
 */
package com.talnolio.javarebel;

public interface RebelRuntimeApi extends ClassLoaderProvider {
	public ClassLoader getClassLoader();
	public String getLocatorClassName();
}

/*
 * Adds a class loader and a name on top of ClassLoaderProvider.
 */
package com.talnolio.javarebel;

public interface LoaderContext extends ClassLoaderProvider {

  ClassLoader getClassLoader();

  String getName();
}

/*
 * Interface for objects that can hand out a class loader.
 */
package com.talnolio.javarebel;

public interface ClassLoaderProvider
{
  ClassLoader getClassLoader();
}

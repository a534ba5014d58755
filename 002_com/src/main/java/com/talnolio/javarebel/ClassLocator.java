/*
 * Common contract for locators: a name, a backing resource that may be null, and defining the
 * class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public interface ClassLocator {
  String getName();

  Resource getResource();

  Class<?> loadClass(ClassLoaderRegistration reg) throws ClassNotFoundException;
}

package com.talnolio.javarebel.internalsdk;

import java.util.List;

/**
 * Access to the class loader stores of the agent.
 */
public interface ClassLoaderStoreIntegration {
  BaseClassLoaderStore get(ClassLoader cl);

  List<? extends BaseClassLoaderStore> getAllInstaces();
}

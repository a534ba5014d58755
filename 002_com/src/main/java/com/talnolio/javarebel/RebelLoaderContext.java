/*
 * Gives access to a host source, a class loader and builder settings, on top of ConfigCache.
 */
package com.talnolio.javarebel;

public interface RebelLoaderContext extends ConfigCache {

  GuardedClassResourceSource getHost();

  ClassLoader getClassLoader();

  CachingResourceSourceBuilder getSettings();

  void setSettings(CachingResourceSourceBuilder CachingResourceSourceBuilder);

}

/*
 * Extends ConfigCache with access to a guarded resource source, a class loader and a builder
 * state, and with setters for a listener, excludes and an enabled flag.
 */
package com.talnolio.javarebel;

public interface RebelSettings extends ConfigCache {

  GuardedClassResourceSource getConfig();

  ClassLoader getClassLoader();

  void setListener(ExtendedResourceSource listener);

  void setExcludes(String[] excludes);

  void setEnabled(boolean enabled);

  RuntimeResourceSourceBuilder getState();

  void setState(RuntimeResourceSourceBuilder state);

}

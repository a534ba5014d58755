package com.talnolio.javarebel;

/**
 * Information related to reloading context.
 */
public interface PluginContext {

  Activation getApplication();

  String getName();

  /**
   * defaultValue applies when no usable value is set for name.
   */
  long getLongProperty(String name, long defaultValue);

  /**
   * Returns the set of changes in a particular reload event.
   */
  ChangeSet2 getChangeSet();
}

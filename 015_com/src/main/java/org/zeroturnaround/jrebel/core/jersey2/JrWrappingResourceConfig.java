package org.zeroturnaround.jrebel.core.jersey2;

import java.util.Set;

public interface JrWrappingResourceConfig {

  /**
   * Adds configured classes to be copied into internal instances.
   *
   * @param jrClasses Reloaded classes.
   */
  void addClasses(Set<Class<?>> jrClasses);

  /**
   * Copies original resource config with extended set of classes.
   *
   * @return Copy with classes.
   */
  JrWrappingResourceConfig createCopy();
}

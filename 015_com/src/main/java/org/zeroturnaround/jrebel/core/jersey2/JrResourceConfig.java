package org.zeroturnaround.jrebel.core.jersey2;

import java.util.Set;

/**
 * Responsible for holding Jersey resource configuration.
 *
 */
public interface JrResourceConfig {

  /**
   * Jersey2Reloader copies the result and treats only not-yet-registered classes as a change.
   */
  Set<Class<?>> rescan();

  void refresh();

  Object getJrApplication();

  Set<Class<?>> getClasses();

  Set<Object> getSingletons();
}

package org.glassfish.jersey.server;

import java.util.Set;

/**
 * A Jersey 2 resource configuration as Jersey2Reloader sees it.
 */
public interface JrResourceConfig {

  /**
   * Scans for the resource and provider classes again; the reloader treats only classes not yet
   * registered as a change.
   */
  Set<Class<?>> rescan();

  void refresh();

  /**
   * The application that the configuration wraps (the configuration itself where it wraps none).
   */
  Object getJrApplication();

  Set<Class<?>> getClasses();

  Set<Object> getSingletons();
}

package org.zeroturnaround.jrebel.core.jersey2;

/**
 * Jersey-specific container. Designed for Servlet and Grizzly version.
 *
 */
public interface JrContainer {

  /**
   * Jersey2Reloader calls this inside the JR_JERSEY2_RELOAD monitor.
   */
  void jrReload();

  /** Resolves the real filesystem path of a web resource, used for watching. */
  String getRealPath(String path);

  /**
   * May return a RuntimeConfig, which Jersey2Reloader unwraps by class name.
   */
  JrResourceConfig getJrConfiguration();
}

package org.glassfish.jersey.server;

/**
 * Added to the Jersey 2 containers (servlet, Grizzly, JDK HTTP) by the Jersey 2 processors, so that
 * Jersey2Reloader can watch and reload them.
 */
public interface JrContainer {

  /**
   * Rebuilds the container from its current configuration.
   */
  void jrReload();

  /**
   * The file system path of a web resource, or null where the container has none.
   */
  String getRealPath(String path);

  /**
   * The container's own method.
   */
  ResourceConfig getConfiguration();
}

/*
 * Base handle for a named module whose class source is attached in ClassLoaderRegistry under that
 * name. unregister detaches it by the same name, and asWebModule returns null, so only subclasses
 * that override it are treated as web modules.
 */
package com.talnolio.javarebel;

public class LiveModule {

  private final String name;

  public LiveModule(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public LiveWebModule asWebModule() {
    return null;
  }

  /**
   * Refreshes the live module information.
   */
  public void refresh() {
  }
  
  public void unregister() {
    ClassLoaderRegistry.detachSource(name);
  }

  public String toString() {
    return "LiveModule[" + name + "]";
  }
}

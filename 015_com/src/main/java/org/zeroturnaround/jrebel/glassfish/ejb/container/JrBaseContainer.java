/*
 * Lets a container be reinitialized, or checked and reloaded on request.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

public interface JrBaseContainer {
  void jrReinitializeContainer();
  
  void jrCheckAndReload();
}

/*
 * Container hooks that set an untyped application, reinitialize the container, and check and
 * reload.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

public interface JrBaseContainer {
  void jrSetApplication(Object arg);
  void jrReinitializeContainer();
  void jrCheckAndReload();
}

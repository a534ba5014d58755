/*
 * Declares a single no-argument void hook, jrReinitializeContainer.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

public interface JrBaseContainer {
  public void jrReinitializeContainer();
}

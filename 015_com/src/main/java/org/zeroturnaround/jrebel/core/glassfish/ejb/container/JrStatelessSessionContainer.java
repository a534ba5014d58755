/*
 * Declares a single no-argument void hook, jrReinitializeEJBLocalBusinessObjectImpl.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

public interface JrStatelessSessionContainer {
  public void jrReinitializeEJBLocalBusinessObjectImpl();
}

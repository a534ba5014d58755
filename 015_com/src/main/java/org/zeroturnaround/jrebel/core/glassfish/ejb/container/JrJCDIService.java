/*
 * One void method that takes a final Object argument named desc.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

public interface JrJCDIService {
  public void jrRegisterNewEjbDescriptorWithWeld(final Object desc);
}

/*
 * Gives access to the EJB descriptor collection so items can be added.
 */
package org.zeroturnaround.jrebel.core.weld;

public interface JrEjbSupport {

  JrEJbDescriptors getEjbDescriptors();
}

/*
 * Gives access to the descriptor collection of EJB support.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrEjbSupport {

    JrEJbDescriptors getEjbDescriptors();
}

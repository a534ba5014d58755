/*
 * Lets instrumented code ask a servlet context to reinitialize for a changed class.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

/**
 * WebAppServletContext Interface
 */
public interface JrWebAppServletContext {

  public void jrReinitialize(Class klass);

}

/*
 * Declares a single void, no-argument jrReinitialize method for implementers.
 */
package org.zeroturnaround.jrebel.core.glassfish.ws;

public interface JrWebServicesApplication {

  public void jrReinitialize();

}

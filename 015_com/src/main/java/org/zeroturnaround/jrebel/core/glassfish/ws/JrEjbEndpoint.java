/*
 * Declares accessors for a secure flag and a context root string.
 */
package org.zeroturnaround.jrebel.core.glassfish.ws;

public interface JrEjbEndpoint {

  public boolean jrIsSecure();

  public String jrGetContextRoot();

}

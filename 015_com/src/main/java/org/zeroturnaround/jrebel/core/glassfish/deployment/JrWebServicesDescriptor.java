/*
 * Provides a WebServiceHelper and the descriptor's endpoints as a wildcard-typed Collection.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Collection;

import org.zeroturnaround.jrebel.core.glassfish.ws.WebServiceHelper;

public interface JrWebServicesDescriptor {
  public WebServiceHelper getWebServiceHelper();

  public Collection<?> getEndpoints();
}

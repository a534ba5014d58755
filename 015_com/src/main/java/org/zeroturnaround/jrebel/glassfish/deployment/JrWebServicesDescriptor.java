/*
 * Exposes a descriptor's WebServiceHelper and its endpoints, whose element type is left open.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Collection;

import org.zeroturnaround.jrebel.glassfish.ws.WebServiceHelper;

public interface JrWebServicesDescriptor {
  WebServiceHelper getWebServiceHelper();
  Collection<?> getEndpoints();
}

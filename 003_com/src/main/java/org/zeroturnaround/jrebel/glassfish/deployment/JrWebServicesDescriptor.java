/*
 * Stores a web-services deployer and reports newly added web services as a raw set.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrWebServicesDescriptor {

  public void saveJrWebServiceDeployer(JrWebServicesDeployer jrWebServiceDeployer);
  public Set jrNewlyAddedWebServices();

}

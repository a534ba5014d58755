/*
 * Interface with one method taking a JrWebServicesDeployer and one returning a wildcard-typed Set.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrWebServicesDescriptor {

	public void saveJrWebServiceDeployer(JrWebServicesDeployer jrWebServicesDeployer);
	
	public Set<?> jrNewlyAddedWebServices();
}

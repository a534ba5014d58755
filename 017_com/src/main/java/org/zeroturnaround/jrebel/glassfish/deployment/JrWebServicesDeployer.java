/*
 * Declares an operation to deploy a web service within a bundle, with both passed as untyped
 * objects.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrWebServicesDeployer {

    void jrDeployWebService(Object webService, Object bundle);
}

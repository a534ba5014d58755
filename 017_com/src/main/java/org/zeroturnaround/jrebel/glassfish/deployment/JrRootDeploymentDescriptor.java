package org.zeroturnaround.jrebel.glassfish.deployment;

/**
 * Declares a root descriptor contract to revalidate and to store a validator passed as an untyped
 * object.
 */
public interface JrRootDeploymentDescriptor {
    
    void jrRevalidate();

    void jrSaveValidator(Object validator);
}

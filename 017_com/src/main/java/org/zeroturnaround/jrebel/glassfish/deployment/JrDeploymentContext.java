/*
 * Declares a deployment context that takes an untyped lifecycle object and offers cleanup and
 * dirty-marking operations.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrDeploymentContext {

    void setLifecycle(Object lc);
    
    void jrCleanup();
    
    void jrDirty();
}

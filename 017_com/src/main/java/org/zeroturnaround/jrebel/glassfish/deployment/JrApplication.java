/*
 * Declares an application descriptor that adds operations to reload all classes for a collection
 * of module entries and to refresh, on top of root descriptor revalidation.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Collection;

public interface JrApplication extends JrRootDeploymentDescriptor {

    void jrEnsureAllClassesReloaded(Collection<?> moduleEDs);

    void jrRefresh();
}

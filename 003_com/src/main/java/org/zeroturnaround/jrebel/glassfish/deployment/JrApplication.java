/*
 * Application contract extending the root descriptor with a no-argument refresh and a reload check
 * over a collection of classes.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Collection;

public interface JrApplication extends JrRootDeploymentDescriptor {
  void jrRefresh();
  void jrEnsureAllClassesReloaded(Collection<?> allClasses);
}

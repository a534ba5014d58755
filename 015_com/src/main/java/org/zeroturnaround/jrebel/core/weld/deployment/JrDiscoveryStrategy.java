/*
 * Runs bean archive discovery and loads classes by name.
 */
package org.zeroturnaround.jrebel.core.weld.deployment;

import java.util.Set;

public interface JrDiscoveryStrategy {

  Set<JrWeldBeanDeploymentArchive> jrPerformDiscovery();

  Class<?> jrClassForName(String className);

}

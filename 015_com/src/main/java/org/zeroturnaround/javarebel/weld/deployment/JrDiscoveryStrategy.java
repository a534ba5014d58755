/*
 * Contract to run discovery, yielding archives, and to look up classes by name.
 */
package org.zeroturnaround.javarebel.weld.deployment;

import java.util.Set;

public interface JrDiscoveryStrategy {

    public Set<JrWeldBeanDeploymentArchive> jrPerformDiscovery();

    public Class<?> jrClassForName(String name);
}

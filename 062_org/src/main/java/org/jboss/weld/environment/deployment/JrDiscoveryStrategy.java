package org.jboss.weld.environment.deployment;

import java.util.Set;

import org.jboss.weld.resources.spi.ResourceLoader;

/**
 * A Weld discovery strategy that can discover its bean archives again, after a class path change.
 */
public interface JrDiscoveryStrategy {

  Set<JrWeldBeanDeploymentArchive> jrPerformDiscovery();

  /**
   * The loader of the deployment's classes.
   */
  ResourceLoader jrGetResourceLoader();
}

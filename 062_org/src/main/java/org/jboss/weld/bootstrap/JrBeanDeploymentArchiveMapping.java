package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Added to Weld's BeanDeploymentArchiveMapping by BeanDeploymentArchiveMappingCBP: the archive to
 * bean deployment map, which the class keeps private.
 */
public interface JrBeanDeploymentArchiveMapping {

  Map<BeanDeploymentArchive, BeanDeployment> jrGetBdMap();
}

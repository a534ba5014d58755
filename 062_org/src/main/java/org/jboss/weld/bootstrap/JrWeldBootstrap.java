/*
 * Exposes a bootstrap's deployment and its archive-to-BeanDeployment map, plus a hook that deploys
 * beans.
 */
package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;

public interface JrWeldBootstrap
{
	Deployment jrGetDeployment();

	void jrDeployBeans();

	Map<BeanDeploymentArchive, BeanDeployment> jrGetBdMap();
}

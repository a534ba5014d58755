/*
 * Bean deployment archive contract that takes a discovery strategy together with its archive
 * builder, and re-declares getId and getBeanClasses from its supertypes.
 */
package org.jboss.weld.environment.deployment;

import java.util.Collection;

import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public interface JrWeldBeanDeploymentArchive extends JrBeanDeploymentArchive
{
	void setDiscoveryStrategy( JrDiscoveryStrategy discoveryStrategy, JrBeanArchiveBuilder beanArchiveBuilder );

	@Override
	String getId();

	@Override
	Collection<String> getBeanClasses();
}

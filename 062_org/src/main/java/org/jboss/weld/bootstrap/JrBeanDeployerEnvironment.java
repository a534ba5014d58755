/*
 * Lets a bean deployer environment take archive change data and reset its disposer method data.
 */
package org.jboss.weld.bootstrap;

import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;

public interface JrBeanDeployerEnvironment
{
	void setBeanDeploymentArchiveChanges( BeanDeploymentArchiveChanges beanDeploymentArchiveChanges );

	void resetDisposerMethodData();
}

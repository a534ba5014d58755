/*
 * Bean deployment archive that can also be handed a Weld archive helper object.
 */
package org.zeroturnaround.jrebel.core.weld.deployment;

import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public interface JrWeldBeanDeploymentArchive extends JrBeanDeploymentArchive {
	
	void setWeldBeanDeploymentArchiveUtil(Object bda);

}

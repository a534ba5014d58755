/*
 * Extends JrBeanDeploymentArchive with setters for the resource root, beans.xml file and
 * deployment unit, all passed as plain Objects.
 */
package org.jboss.weld.bootstrap;

import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public interface JrJbossBeanDeploymentArchive extends JrBeanDeploymentArchive
{
	void jrSetResourceRoot( Object resourceRoot );

	void jrSetBeansXmlFile( Object beansXmlFile );

	void jrSetDeploymentUnit( Object deploymentUnit );
}

/*
 * Bean archive contract covering whether it can be rescanned, its needs-rescan and rescan-finished
 * handshake, its beans.xml monitor, pending changes, classpath manager, bean class names and an
 * id.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.Collection;

public interface JrBeanDeploymentArchive {

  boolean jrIsRescannable();

  void jrRescan();

  boolean isRescanNeeded();

  void rescanFinished();

  BeansXmlMonitor jrGetBeansXmlMonitor();

  BeanDeploymentArchiveChanges getChanges();

  BdaClasspathManager getBdaClasspathManager();

  Collection<String> getBeanClasses();

  String getId();
}

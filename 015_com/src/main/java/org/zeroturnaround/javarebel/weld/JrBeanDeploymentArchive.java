/*
 * View of a bean deployment archive: rescan control, the beans.xml monitor, pending changes,
 * classpath manager, bean class names and id.
 */
package org.zeroturnaround.javarebel.weld;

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

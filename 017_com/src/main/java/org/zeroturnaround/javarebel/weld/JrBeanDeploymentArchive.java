package org.zeroturnaround.javarebel.weld;

import java.util.Collection;
import java.util.Set;

import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;

public interface JrBeanDeploymentArchive {

    /**
     * Checks whether this BeanDeploymentArchive is rescannable.
     *
     * @return whether this BeanDeploymentArchive is rescannable.
     */
    public boolean jrIsRescannable();

    /**
     * Starts classpath scanning.
     * Can be called only if jrIsRescannable() == true.
     */
    public void jrRescan();

    /**
     * Pairs with rescanFinished(), which is declared next.
     */
    public boolean isRescanNeeded();

    public void rescanFinished();

    /**
     * Marks this BeanDeploymentArchive as processed once its beans are deployed.
     */
    public void __processed();

    /**
     * Returns the monitor of beans.xml files of this BeanDeploymentArchive.
     */
    public BeansXmlMonitor jrGetBeansXmlMonitor();

    /**
     * Stores the FQCNs of bean defining annotations.
     *
     * @param annotatedFQCN bean defining annotation FQCNs
     */
    public void setBeanDefiningAnnotationsFQCN(Set<String> annotatedFQCN);

    /**
     * Pending changes for this archive, as a BeanDeploymentArchiveChanges.
     */
    public BeanDeploymentArchiveChanges getChanges();

    public BdaClasspathManager getBdaClasspathManager();

    public Collection<String> getBeanClasses();

    public String getId();
}

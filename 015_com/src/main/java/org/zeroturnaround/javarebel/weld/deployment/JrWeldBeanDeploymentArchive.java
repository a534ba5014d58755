/*
 * Extends the bean deployment archive contract with a setter for a discovery strategy and archive
 * builder, and redeclares the id and bean-class getters.
 */
package org.zeroturnaround.javarebel.weld.deployment;

import java.util.Collection;

import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public interface JrWeldBeanDeploymentArchive extends JrBeanDeploymentArchive {

    public void setDiscoveryStrategy(JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder);

    @Override
    public String getId();

    @Override
    public Collection<String> getBeanClasses();

}

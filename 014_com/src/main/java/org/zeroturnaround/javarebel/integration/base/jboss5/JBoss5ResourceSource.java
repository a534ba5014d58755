/*
 * Lookups that JBoss5ResourceUtil calls inside a privileged block.
 */
package org.zeroturnaround.javarebel.integration.base.jboss5;

import org.zeroturnaround.javarebel.Resource;

public interface JBoss5ResourceSource {

  Resource getJBoss5LocalResource(String resourcePath);

  Resource[] getJBoss5LocalResources(String resourcePath);
  
}

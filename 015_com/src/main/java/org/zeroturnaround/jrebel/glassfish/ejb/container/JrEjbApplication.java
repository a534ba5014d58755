/*
 * Extends JrReinitialize with two application-level operations over its containers: reloading
 * their classes and reinitializing them.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbApplication extends JrReinitialize {
  void jrEnsureAllContainerClassesAreReloaded();
  
  void jrReinitializeContainers();
}

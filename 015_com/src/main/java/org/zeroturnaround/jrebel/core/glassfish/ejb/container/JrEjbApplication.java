/*
 * Adds jrReinitializeContainers to the JrReinitialize contract it extends.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbApplication extends JrReinitialize {
  public void jrReinitializeContainers();
}

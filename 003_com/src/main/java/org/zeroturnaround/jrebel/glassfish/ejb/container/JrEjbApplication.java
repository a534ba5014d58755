/*
 * EJB application contract that is reinitializable and adds a call to ensure container classes are
 * reloaded.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbApplication extends JrReinitialize {
  void jrEnsureAllContainerClassesAreReloaded();
}

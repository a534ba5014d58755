/*
 * Declares an EJB application contract that adds an operation ensuring container classes are
 * reloaded on top of reinitialization.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEjbApplication extends JrReinitialize {

    void jrEnsureAllContainerClassesAreReloaded();
}

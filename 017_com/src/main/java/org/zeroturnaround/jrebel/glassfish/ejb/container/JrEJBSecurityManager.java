/*
 * Declares a security manager type that only inherits the reinitialize contract and adds nothing.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEJBSecurityManager extends JrReinitialize {

}

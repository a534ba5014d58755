/*
 * Inherits JrReinitialize and declares nothing further.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEJBSecurityManager extends JrReinitialize {
}

/*
 * Security manager contract that adds nothing beyond the operations inherited from JrReinitialize.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.jrebel.glassfish.JrReinitialize;

public interface JrEJBSecurityManager extends JrReinitialize {

}

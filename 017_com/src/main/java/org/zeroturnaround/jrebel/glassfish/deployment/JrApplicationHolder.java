/*
 * Gives access to an application object of the reload-capable application type.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrApplicationHolder {

    JrApplication getJrApplication();
}

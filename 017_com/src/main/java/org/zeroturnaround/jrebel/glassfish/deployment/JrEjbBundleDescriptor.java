/*
 * Declares an EJB bundle descriptor variant that also exposes its EJBs as a set whose element type
 * is unknown.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrEjbBundleDescriptor extends JrBundleDescriptor {

    Set<?> getEjbs();
}

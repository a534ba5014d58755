/*
 * Bundle descriptor contract that also exposes its EJBs as an untyped set.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Set;

public interface JrEjbBundleDescriptor extends JrBundleDescriptor {
  Set<?> getEjbs();
}

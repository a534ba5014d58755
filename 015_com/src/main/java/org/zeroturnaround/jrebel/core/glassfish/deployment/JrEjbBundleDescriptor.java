/*
 * A bundle descriptor that also exposes its EJBs as a wildcard-typed Set.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Set;

public interface JrEjbBundleDescriptor extends JrBundleDescriptor {
  public Set<?> getEjbs();
}

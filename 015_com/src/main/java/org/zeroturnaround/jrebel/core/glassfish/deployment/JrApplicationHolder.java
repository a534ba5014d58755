/*
 * Exposes a single getter that returns the holder's JrApplication.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrApplicationHolder {
  public JrApplication getJrApplication();
}

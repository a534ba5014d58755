/*
 * Three void methods: setLifecycle, which takes an untyped Object, and the no-argument jrCleanup
 * and jrDirty.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrDeploymentContext {
  public void setLifecycle(Object info);

  public void jrCleanup();

  public void jrDirty();
}

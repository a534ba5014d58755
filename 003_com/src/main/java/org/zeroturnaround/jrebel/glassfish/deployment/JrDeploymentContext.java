/*
 * Deployment context operations that set a lifecycle object, mark the context dirty and clean up,
 * all returning nothing.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrDeploymentContext {
  void setLifecycle(Object arg);
  void jrDirty();
  void jrCleanup();
}

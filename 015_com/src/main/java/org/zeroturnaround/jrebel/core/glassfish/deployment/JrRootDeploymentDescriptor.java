/*
 * Base descriptor contract with a no-argument jrRevalidate and a jrSaveValidator that takes an
 * untyped Object.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrRootDeploymentDescriptor {
  public void jrRevalidate();

  public void jrSaveValidator(Object validator);
}

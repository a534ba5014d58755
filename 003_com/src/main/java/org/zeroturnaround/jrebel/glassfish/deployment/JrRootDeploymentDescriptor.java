/*
 * Root descriptor contract that stores an untyped validator object and offers a revalidation call.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrRootDeploymentDescriptor {
  void jrSaveValidator(Object validator);
  void jrRevalidate();
}

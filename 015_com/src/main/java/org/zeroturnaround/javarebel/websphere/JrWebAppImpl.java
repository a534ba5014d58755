/*
 * Declares a getter that returns the deployed module as an untyped object.
 */
package org.zeroturnaround.javarebel.websphere;

public interface JrWebAppImpl {

  Object jrGetDeployedModule();
}

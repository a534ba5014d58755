/*
 * Declares a single callback, jrResetCaches, which takes no arguments and returns nothing.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

public interface JrComponentValidator {

  void jrResetCaches();

}

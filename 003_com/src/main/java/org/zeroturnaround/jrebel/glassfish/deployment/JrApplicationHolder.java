/*
 * Single accessor through which an implementing object exposes its JrApplication.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

public interface JrApplicationHolder {
  JrApplication getJrApplication();
}

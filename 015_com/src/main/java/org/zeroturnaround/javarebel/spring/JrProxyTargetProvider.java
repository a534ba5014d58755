/*
 * Declares one method that returns a target bean object.
 */
package org.zeroturnaround.javarebel.spring;

public interface JrProxyTargetProvider {
  Object jrGetTargetBean();
}

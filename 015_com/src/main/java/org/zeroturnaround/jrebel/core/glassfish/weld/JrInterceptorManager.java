/*
 * Declares one lookup that returns an untyped object from two untyped arguments.
 */
package org.zeroturnaround.jrebel.core.glassfish.weld;

public interface JrInterceptorManager {

  public Object jrGetAroundInvokeChain(Object clazz, Object extendsClass);
}

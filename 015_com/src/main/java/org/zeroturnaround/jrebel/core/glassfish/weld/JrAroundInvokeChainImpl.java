/*
 * Declares prepareUpdate, taking a JrInterceptorManager plus untyped key and constructor objects.
 */
package org.zeroturnaround.jrebel.core.glassfish.weld;

public interface JrAroundInvokeChainImpl {

  public void prepareUpdate(JrInterceptorManager managerImpl, Object key, Object constructor);
}

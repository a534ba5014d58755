/*
 * Forwards each proxy call to a target object that is rebuilt from the factory whenever the update
 * checker reports a change. invoke makes the method accessible, gets the current target through
 * getTarget, and rethrows whatever the target itself threw.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

final class ReloadingProxyFactory$ReloadingMethodHandler implements InvocationHandler {

  /**
   * Not final because getTarget replaces it while holding the handler's lock.
   */
  private Object target;
  private final Factory factory;
  private final UpdateChecker up2date;

  ReloadingProxyFactory$ReloadingMethodHandler(Object target, Factory factory, UpdateChecker up2date) {
    this.target = target;
    this.factory = factory;
    this.up2date = up2date;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      method.setAccessible(true);
      return method.invoke(getTarget(method), args);
    }
    catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so proxy callers see the target's own exception.
      throw e.getTargetException();
    }
  }

  // Recreates the target when an update is detected; methods declared by Object never trigger a reload
  public synchronized Object getTarget(Method method) throws Throwable {
    if (!Object.class.equals(method.getDeclaringClass()) && up2date.updated()) {
      try {
        target = factory.create();
      }
      catch (Throwable e) {
        // A failed create is logged and the previous target keeps serving calls.
        LoggerFactory.getInstance().error(e);
      }
    }
    return target;
  }

}

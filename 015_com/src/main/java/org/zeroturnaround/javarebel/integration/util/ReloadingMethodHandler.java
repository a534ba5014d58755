/*
 * Forwards each proxy call reflectively to a target object, and swaps in a new target built by the
 * factory whenever the update checker reports a change. invoke fetches the current target through
 * getTarget, then calls the method on it.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

final class ReloadingMethodHandler implements InvocationHandler {

  /**
   * Not final because getTarget replaces it on updates; that swap is synchronized.
   */
  private Object target;

  private final Factory factory;

  private final UpdateChecker up2date;

  ReloadingMethodHandler(Object target, Factory factory, UpdateChecker up2date) {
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
      // Rethrows the target's own exception instead of the reflection wrapper.
      throw e.getTargetException();
    }
  }

  // Recreates the target through the factory when an update is detected,
  // except for calls to methods declared by java.lang.Object.
  public synchronized Object getTarget(Method method) throws Throwable {
    if (!Object.class.equals(method.getDeclaringClass()) && up2date.updated()) {
      try {
        target = factory.create();
      }
      catch (Throwable e) {
        // If creation fails, the error is logged and the previous target stays in use.
        LoggerFactory.getLogger("Util").error(e);
      }
    }
    return target;
  }

}

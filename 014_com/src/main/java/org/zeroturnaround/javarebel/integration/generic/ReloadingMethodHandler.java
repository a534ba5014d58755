package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Delegates calls to a target that is recreated by the factory
 * whenever the update checker reports an update.
 * <p>
 * This class is NOT immutable - the {@link #target} field can be replaced.
 */
public class ReloadingMethodHandler implements MethodHandler {

  private final Factory factory;
  private final UpdateChecker checker;
  private Object target;

  public ReloadingMethodHandler(Object target, Factory factory, UpdateChecker checker) {
    this.factory = factory;
    this.checker = checker;
    this.target = target;
  }

  public Object invoke(Object self, Method m, Method proceed, Object[] args) throws Throwable {
    try {
      // The reflection wrapper is unwrapped so callers see the target's own exception.
      return m.invoke(getTarget(m), args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * Synchronized so concurrent calls cannot recreate the target at the same time; the lock is held
   * while factory.create runs.
   */
  public synchronized Object getTarget(Method m) throws Throwable {
    // no recreation for finalize or methods declared by Object
    if (!"finalize".equals(m.getName()) &&
        !Object.class.equals(m.getDeclaringClass()) &&
        checker.updated()) {
      try {
        // On failure, the error is logged rather than thrown, and the previous target keeps
        // serving calls.
        target = factory.create();
      } catch (Throwable t) {
        // stay on the old version of the target
        LoggerFactory.getInstance().error(t);
      }
    }
    return target;
  }
}

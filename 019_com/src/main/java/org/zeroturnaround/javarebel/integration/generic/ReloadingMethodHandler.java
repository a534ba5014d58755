/*
 * Javassist proxy handler that forwards every proxied call to a target object by reflection.
 * Before most calls it asks the update checker whether anything changed and, if so, replaces the
 * target with a fresh one from the factory.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ReloadingMethodHandler implements MethodHandler {

  private final Factory    factory;
  private final UpdateChecker     checker;
  private       Object     target;
  
  public ReloadingMethodHandler(Object target, Factory factory, UpdateChecker checker) {
    this.factory = factory;
    this.checker = checker;
    this.target = target;
  }

  public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
    try {
      return method.invoke(getTarget(method), args);
    } catch (InvocationTargetException ite) {
      // Unwraps the reflection wrapper so callers see the target's own exception.
      throw ite.getTargetException();
    }
  }

  /**
   * Synchronized so concurrent calls check and replace the target one at a time.
   */
  public synchronized Object getTarget(Method method) throws Throwable {
    // Calls to finalize or to methods declared on Object never trigger a check; they reach the
    // current target.
    if (!("finalize".equals(method.getName()) || Object.class.equals(method.getDeclaringClass()))) {
      if(checker.updated()) {
        try {
          target = factory.create();
        } catch (Throwable t) {
          LoggerFactory.getInstance().error(t);
        }
      }
    }
    return target;
  }

}

package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;

/**
 * Method handler that has mutable target object which is used to redirect method calls to.
 *
 */
public class RedirectMethodHandler implements MethodHandler {

  /**
   * Volatile so a target swapped by setTarget is seen by invoking threads without locking.
   */
  private volatile Object target;

  /**
   * Constructor.
   * @param target the object that is being wrapped
   */
  public RedirectMethodHandler(Object target) {
    if (target == null) throw new IllegalArgumentException();
    this.target = target;
  }

  /**
   * @return the target object
   */
  public Object getTarget() {
    return target;
  }
  
  /**
   * Sets the target object
   * @param target the target object
   */
  public void setTarget(Object target) {
    if (target == null) throw new IllegalArgumentException();
    this.target = target;
  }
  
  @Override
  public Object invoke(Object wrapperInstance, Method method, Method body, Object[] arguments) throws Throwable {
    try {
      // Calls method reflectively on the current target; the proxy's own body and wrapperInstance
      // are ignored.
      return method.invoke(target, arguments);
    } catch(InvocationTargetException e) { // unwrap reflection
      // Rethrows the target's exception itself, so callers see the same exception as a direct
      // call.
      throw e.getTargetException();
    }

  }

}

package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Handler that is update-aware. Which means that on each method call
 * the state (target object) of wrapping is checked and handler is 
 * notified to re-create the object.
 *
 */
public class ReloadingMethodHandler implements MethodHandler
{
  private final Factory factory;
  private final UpdateChecker checker;

  /**
   * Read and replaced only inside the synchronized getTarget.
   */
  private Object target;

  public ReloadingMethodHandler(Object target, Factory factory, UpdateChecker checker)
  {
    this.factory = factory;
    this.checker = checker;
    this.target = target;
  }

  public Object invoke(Object wrapperObject, Method originalMethod, Method loggerMethod, Object[] arguments) throws Throwable
  {
    try {
      return originalMethod.invoke(getTarget(originalMethod), arguments);
    } catch (InvocationTargetException e) {
      throw e.getTargetException(); // unwrap
    }
  }

  /**
   * Synchronized so the update check and the target replacement are not interleaved between
   * threads.
   */
  public synchronized Object getTarget(Method method) throws Throwable
  {
    // finalize and methods declared by Object never trigger re-creation of the target
    if (!"finalize".equals(method.getName()) && !Object.class.equals(method.getDeclaringClass()))
      if (checker.updated())
        try {      
          target = factory.create();
        } catch (Throwable t) {
          // If creation fails, the error is logged and the previous target keeps serving calls.
          LoggerFactory.getLogger("Util").error(t);
        }

    return target;
  }
}

/*
 * Wraps a resource in a JDK dynamic proxy that also implements RebelUrlResource and JrResource and
 * carries the class loader and path it was found for. The handler forwards equals and hashCode to
 * the wrapped object, answers RebelUrlResource calls itself and passes every other call to the
 * wrapped object by reflection.
 */
package org.zeroturnaround.javarebel.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class ResourceWrapper {
  private static final Logger jrLogger = LoggerFactory.getLogger("SpringOrm");

  public static <T> T wrap(Class<T> interFace, Object original, ClassLoader cl, String path) {
    StopWatch stopWatch = jrLogger.createStopWatch("ResourceWrapper");
    try {
      // The proxy is defined in the wrapped object's class loader, which must see all three
      // interfaces or newProxyInstance throws IllegalArgumentException.
      return (T)Proxy.newProxyInstance(original.getClass().getClassLoader(), new Class[]{interFace, RebelUrlResource.class, JrResource.class}, new Handler(original, cl, path));
    } finally {
      stopWatch.stop();
    }
  }

  static class Handler implements InvocationHandler, RebelUrlResource {
    private final Object  original;
    private final ClassLoader cl;
    private final String path;

    Handler(Object original, ClassLoader cl, String path) {
      this.path = path;
      this.cl = cl;
      this.original = original;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("equals") && args.length == 1) {
        Object compared = args[0];
        if (args[0] instanceof RebelUrlResource)
          compared = ((Handler)Proxy.getInvocationHandler(args[0])).original;
        return original.equals(compared);
      } else if (method.getName().equals("hashCode")) {
        return original.hashCode();
      }

      try {
        // RebelUrlResource methods must be called using this, all other methods on original
        if (RebelUrlResource.class.equals(method.getDeclaringClass())) {
          return method.invoke(this, args);
        } else {
          return method.invoke(original, args);
        }
      } catch (InvocationTargetException e) {
        // The target's own exception is rethrown instead of InvocationTargetException, so callers
        // see what the resource threw.
        throw e.getCause();
      }
    }

    public ClassLoader jrGetClassLoader() {
      return cl;
    }

    public String jrGetPath() {
      return path;
    }
  }
}

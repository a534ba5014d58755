/*
 * Rewrites a class's injection method so that reflective defineClass calls are routed to the
 * integration, which defines the class as reloadable, and the original reflective call runs only
 * when that yields null. process looks first for inject(String, byte[]) and then for
 * internalInject(ClassLoader, String, byte[]), and leaves the class unchanged with a warning if
 * neither exists. The injected source calls the static defineReloadable unqualified, which works
 * because of the package import and requires that method to stay public and static.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.cbp");

    CtMethod method = null;
    try {
      // A NotFoundException only means this signature is absent; method stays null so the second
      // lookup is tried.
      method = ctClass.getDeclaredMethod("inject", cp.get(new String[] { String.class.getName(), byte[].class.getName() }));
    } catch (NotFoundException ey) {
    }

    if (method == null) {
      try {
        method = ctClass.getDeclaredMethod("internalInject", cp.get(new String[] { ClassLoader.class.getName(),
            String.class.getName(), byte[].class.getName() }));
      } catch (NotFoundException ey) {
      }
    }

    if (method == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("invoke")) {
          // Only calls to java.lang.reflect.Method.invoke are replaced; other methods named invoke
          // are left alone.
          if (m.getClassName().equals(Method.class.getName())) {
            log.trace("Instrumenting invoke()");
            // In the replacement, $0 is the Method object being invoked and $args holds the invoke
            // target and its argument array; a null from defineReloadable falls back to $proceed,
            // the original invoke.
            m.replace("{" +
                "  Class result = null;" +
                "  if ($0.getName().equals(\"defineClass\")) {" +
                "    result = InjectorCBP.defineReloadable($0, $args);" +
                "  }" +
                "  if (result == null)" +
                "    result = $proceed($$);" +
                "  $_ = result;" +
                "}");
          }
        }
      }
    });
  }
  
  /**
   * args[0] is the invoke target, used as the ClassLoader, and args[1] is the argument array for
   * defineClass, whose first two entries are read as the class name and the bytecode; arguments of
   * any other shape fail with a cast or index exception.
   */
  public static Class<?> defineReloadable(Method m, Object[] args) {
    ClassLoader cLoader = (ClassLoader) args[0];
    Object[] remaining = (Object[]) (Object[]) args[1];
    log.trace("Defining reloadable class: {}", remaining[0]);
    Integration integration = IntegrationFactory.getInstance();
    Class<?> cl = integration
        .defineReloadableClass(cLoader, (String) remaining[0], (byte[]) (byte[]) remaining[1], null);
    return cl;
  }

}

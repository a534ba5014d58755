/*
 * Patches an injector class so that class definitions it makes reflectively are turned into
 * reloadable classes. process looks for inject(String, byte[]) first, then falls back to
 * internalInject(ClassLoader, String, byte[]). In whichever it finds, it rewrites each
 * Method.invoke call. At runtime, an invoke of a method named defineClass is first routed to
 * defineReloadable, which unpacks the reflective arguments and asks the integration to define the
 * class. If that returns null, the original reflective invoke runs unchanged, so the patch only
 * adds a path and never blocks a definition.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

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

  /**
   * A CbP for reloading compiled JAXB classes.
   *
   * It patches Injector.inject (or internalInject) so that reflective defineClass() calls
   * define the class as reloadable instead.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source call InjectorCBP without its package.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.cbp");

    CtMethod method = null;
    try {
      // NotFoundException is swallowed here and below so a missing signature just leaves method
      // null for the next attempt.
      method = ctClass.getDeclaredMethod("inject", cp.get(new String[]{String.class.getName(), byte[].class.getName()}));
    }
    catch (NotFoundException e) { /*Ignore*/ }

    if (method == null) {
      try {
        method = ctClass.getDeclaredMethod("internalInject", cp.get(new String[]{ClassLoader.class.getName(), String.class.getName(), byte[].class.getName()}));
      }
      catch (NotFoundException e) { /*Ignore*/ }
    }

    // Neither signature exists: the class is left unpatched and only a warning is logged.
    if (method == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    method.instrument(
      new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Both the method name and the declaring class are checked, so only
          // java.lang.reflect.Method.invoke calls are rewritten.
          if (m.getMethodName().equals("invoke") && m.getClassName().equals(Method.class.getName())) {
            log.trace("Instrumenting invoke()");
            m.replace("{"
                    + "  Class result = null;"
                    + "  if ($0.getName().equals(\"defineClass\")) {"
                    + "    result = InjectorCBP.defineReloadable($0, $args);"
                    + "  }"
                    + "  if (result == null)"
                    + "    result = $proceed($$);"
                    + "  $_ = result;"
                    + "}");
          }
        }
      }
    );
  }

  /**
   * args holds invoke's own arguments: args[0] is the invoke target, cast to ClassLoader, and
   * args[1] is the reflective argument array. In that array, element 0 is taken as the class name
   * and element 1 as the bytes. A null return makes the injected code fall back to the original
   * invoke.
   */
  public static Class<?> defineReloadable(Method m, Object[] args) {
    ClassLoader cLoader = (ClassLoader) args[0];
    Object[] remaining = (Object[]) args[1];

    log.trace("Defining reloadable class: {}", remaining[0]);

    Integration integration = IntegrationFactory.getInstance();

    return integration.defineReloadableClass(cLoader, (String) remaining[0], (byte[]) remaining[1], null);
  }
}

/*
 * Patches a class whose inject(String, byte[]) or, failing that, internalInject(ClassLoader,
 * String, byte[]) method defines classes through reflection, so that those classes come out
 * reloadable. process rewrites every Method.invoke call in the found method. At run time a
 * defineClass call is handed to defineReloadable, which asks the JRebel Integration to define the
 * class. When that yields null, or the reflected method is not defineClass, the original invoke
 * runs.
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

/**
 * Instruments the java.lang.reflect.Method.invoke calls made by the Injector and
 * redirects the reflective defineClass calls to define reloadable classes instead.
 */
public class InjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected snippet name InjectorCBP without its package when Javassist compiles it.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.cbp");

    CtMethod method = null;
    try {
      // A NotFoundException, from a missing method or a missing parameter type, leaves method null
      // so that the next form is tried.
      method = ctClass.getDeclaredMethod("inject", cp.get(new String[]{
          String.class.getName(),
          byte[].class.getName()
      }));
    } catch (NotFoundException e) {
    }

    if (method == null) {
      try {
        method = ctClass.getDeclaredMethod("internalInject", cp.get(new String[]{
            ClassLoader.class.getName(),
            String.class.getName(),
            byte[].class.getName()
        }));
      } catch (NotFoundException e) {
      }
    }

    if (method == null) {
      // unknown form, skip the processing
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls that target java.lang.reflect.Method.invoke are replaced, and other calls in
        // the method are left as they are.
        if (m.getMethodName().equals("invoke") && m.getClassName().equals(Method.class.getName())) {
          log.trace("Instrumenting invoke()");
          // $0 is the Method being invoked and $args the arguments of invoke, so defineClass
          // invoked on loader L gives defineReloadable the array [L, [name, bytes, ...]].
          String body =
              "{" +
              "  Class result = null;" +
              "  if ($0.getName().equals(\"defineClass\")) {" +
              "    result = InjectorCBP.defineReloadable($0, $args);" +
              "  }" +
              "  if (result == null)" +
              "    result = $proceed($$);" +
              "  $_ = result;" +
              "}";
          m.replace(body);
        }
      }
    });
  }

  public static Class<?> defineReloadable(Method m, Object[] args) {
    // args[0] is the receiver given to invoke and must be a ClassLoader, while args[1] is the
    // argument array of the reflected call, of which only the class name and byte array are read.
    ClassLoader cLoader = (ClassLoader)args[0];
    Object[] remaining = (Object[])args[1];

    log.trace("Defining reloadable class: {}", remaining[0]);

    Integration integration = IntegrationFactory.getInstance();

    return integration.defineReloadableClass(cLoader, (String)remaining[0], (byte[]) remaining[1], null);
  }
}

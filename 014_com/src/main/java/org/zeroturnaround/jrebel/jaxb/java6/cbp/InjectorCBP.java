/*
 * Rewrites an injector class so that classes it defines through reflection are defined as
 * reloadable classes instead. process looks for inject(String, byte[]) and then
 * internalInject(ClassLoader, String, byte[]). If neither exists, it logs a warning and leaves the
 * class unchanged. Inside the method it finds, each reflective Method.invoke call is replaced.
 * When the invoked method is named defineClass, the static defineReloadable gets the call first,
 * and the original invoke runs only if that returns null.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectorCBP extends JavassistClassBytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Makes classes of this package resolvable by simple name in source compiled into the patched
    // class.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.cbp");

    CtMethod defineMethod = null;
    try {
      defineMethod = ctClass.getDeclaredMethod("inject",
          cp.get(new String[] {String.class.getName(), byte[].class.getName()}));
    } catch (NotFoundException e) {
      // ignore
    }

    if (defineMethod == null) {
      try {
        defineMethod = ctClass.getDeclaredMethod("internalInject",
            cp.get(new String[] {ClassLoader.class.getName(), String.class.getName(), byte[].class.getName()}));
      } catch (NotFoundException e) {
        // ignore
      }
    }

    if (defineMethod == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    defineMethod.instrument(new ExprEditor() {

      public void edit(MethodCall mc) throws CannotCompileException {
        // Only calls to java.lang.reflect.Method.invoke are rewritten; every other call in the
        // method body stays as it was.
        if (!mc.getMethodName().equals("invoke") || !mc.getClassName().equals(Method.class.getName()))
          return;
        log.trace("Instrumenting invoke()");
        StringBuilder replace = new StringBuilder();
        replace.append("{");
        replace.append("  Class result = null;");
        // In the replacement source, $0 is the Method being invoked, $args holds invoke's two
        // arguments (the receiver and the argument array), and $_ receives the value the rewritten
        // expression yields.
        replace.append("  if ($0.getName().equals(\"defineClass\")) {");
        replace.append("    result = ").append(InjectorCBP.class.getName()).append(".defineReloadable($0, $args);");
        replace.append("  }");
        replace.append("  if (result == null)");
        replace.append("    result = $proceed($$);");
        replace.append("  $_ = result;");
        replace.append("}");
        mc.replace(replace.toString());
      }

    });
  }

  public static Class<?> defineReloadable(Method method, Object[] args) {
    // args mirrors Method.invoke's own parameters: args[0] is the receiver of defineClass, cast to
    // ClassLoader, and args[1] is its argument array, read as the class name at index 0 and the
    // bytecode at index 1.
    ClassLoader loader = (ClassLoader) args[0];
    Object[] methodArguments = (Object[]) args[1];
    log.trace("Defining reloadable class: {}", methodArguments[0]);
    return IntegrationFactory.getInstance().defineReloadableClass(loader, (String) methodArguments[0], (byte[]) methodArguments[1], null);
  }

}

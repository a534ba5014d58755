/*
 * Patches an injector class so that reflective defineClass calls made inside it define the class
 * through the reload integration. It first looks for inject(String, byte[]) and then falls back to
 * internalInject(ClassLoader, String, byte[]). If neither exists, it only logs a warning and
 * leaves the class unchanged. In the chosen method, each Method.invoke call is replaced by code
 * that sends defineClass calls to defineReloadable and falls back to the original invoke when that
 * yields null.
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
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectorCBP extends JavassistClassBytecodeProcessor {
  
  static final Logger log = org.zeroturnaround.javarebel.LoggerFactory.getLogger("JAXB");
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the generated source name InjectorCBP without its package.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.cbp");

    CtMethod m = null;
    try {
      // A NotFoundException is swallowed so that the internalInject lookup can run.
      m = ctClass.getDeclaredMethod("inject", cp.get(new String[]{ String.class.getName(), byte[].class.getName() }));
    } catch (NotFoundException e) {}

    if(m == null) {
      try {
        m = ctClass.getDeclaredMethod("internalInject", cp.get(new String[]{ ClassLoader.class.getName(), String.class.getName(), byte[].class.getName() }));
      } catch (NotFoundException e2) {}
    }

    if(m == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
    } else {
      m.instrument(new ExprEditor() {
        public void edit(MethodCall mc) throws CannotCompileException {
          // Only calls to java.lang.reflect.Method.invoke are rewritten; any other call in the
          // method stays as it was.
          if(mc.getMethodName().equals("invoke") && mc.getClassName().equals(Method.class.getName())) {
            log.trace("Instrumenting invoke()");
            StringBuilder src = new StringBuilder();
            src.append("{");
              src.append("  Class result = null;");
              // $0 is the Method being invoked and $args holds invoke's own arguments: the
              // receiver and the argument array.
              src.append("  if ($0.getName().equals(\"defineClass\")) {");
              src.append("    result = InjectorCBP.defineReloadable($0, $args);");
              src.append("  }");
              src.append("  if (result == null)");
              src.append("    result = $proceed($$);");
              src.append("  $_ = result;");
            src.append("}");
            mc.replace(src.toString());
          }
        }
      });
    }
  }

  /**
   * args holds invoke's arguments: args[0] is the ClassLoader receiving defineClass and args[1] is
   * its argument array, read as name at index 0 and bytes at index 1. A null return makes the
   * generated code proceed with the original invoke.
   */
  public static Class<?> defineReloadable(Method m, Object[] args) {
    ClassLoader target = (ClassLoader) args[0];
    Object[] args0 = (Object[]) args[1];

    log.trace("Defining reloadable class: {}", args0[0]);
    return IntegrationFactory.getInstance().defineReloadableClass(target, ((String) args0[0]), (byte[]) args0[1], null);
  }

}

package org.zeroturnaround.jrebel.jaxb.java6.cbp;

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
 * The JAXB lazy class-loading is implemented with a JDK Injector, which injects the lazy-loaded
 * classes into the main classloader using major voodoo.
 * When JRebel is reloading a bean that was initially registered from the JDK Injector,
 * this CBP makes sure the class is reloaded in the original classloader and is
 * not added to the main classloader (which is not aware of it and cannot reload it).
 */
public class InjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Lets the injected source below refer to InjectorCBP unqualified.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.cbp");

    CtMethod method = null;
    // First looks for inject(String, byte[]), then for internalInject(ClassLoader, String,
    // byte[]). If neither exists, the class is left unpatched.
    try {
      method = ctClass.getDeclaredMethod("inject", cp.get(new String[] { String.class.getName(), byte[].class.getName() }));
    } catch (NotFoundException e) {}

    if(method == null) {
      try {
        method = ctClass.getDeclaredMethod("internalInject", cp.get(new String[] {
                    ClassLoader.class.getName(), String.class.getName(), byte[].class.getName() }));
      } catch (NotFoundException e) {}
    }

    if(method == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls to java.lang.reflect.Method.invoke are rewritten. In the replacement, $0 is
          // the Method and $args holds the invoke target and its argument array.
          if (m.getMethodName().equals("invoke") && m.getClassName().equals(Method.class.getName())) {
            log.trace("Instrumenting invoke()");
            // Only calls to defineClass are redirected. If defineReloadable returns null, the
            // original reflective call still runs, so every other invoked method keeps its
            // behaviour.
            m.replace(
"{"
            +"  Class result = null;"
            +"  if ($0.getName().equals(\"defineClass\")) {"
            +"    result = InjectorCBP.defineReloadable($0, $args);"
            +"  }"
            +"  if (result == null)"
            +"    result = $proceed($$);"
            +"  $_ = result;"
            +"}");
          }
        }
      });
  }

  /**
   * The args array mirrors Method.invoke(target, Object[]). args[0] is the ClassLoader that
   * defineClass is called on. The first two entries of args[1] are the class name and the
   * bytecode.
   */
  public static Class<?> defineReloadable(Method m, Object[] args) {

    ClassLoader cLoader = (ClassLoader)args[0];
    Object[] remaining = (Object[])args[1];

    log.trace("Defining reloadable class: {}", remaining[0]);
    Integration integration = IntegrationFactory.getInstance();
    return integration.defineReloadableClass(cLoader, (String)remaining[0], (byte[])remaining[1], null);
  }
}

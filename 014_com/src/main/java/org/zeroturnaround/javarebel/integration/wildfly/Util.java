/*
 * Helpers for the WildFly bytecode processors. One rewrites call sites inside a Javassist method
 * so that extra source runs after each call. The other tells whether a class loader looks like a
 * JBoss Modules loader whose class declares iterateResources.
 */
package org.zeroturnaround.javarebel.integration.wildfly;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class Util {

  /**
   * Every call in m whose method name equals methodName is rewritten, whatever its owner class or
   * overload; insertAfterCall sees the call's result as $_ and may read or reassign it.
   */
  public static void interceptMethodCall(final ClassPool pool, CtMethod m, final String methodName, final String insertAfterCall) throws CannotCompileException {

    m.instrument(
                 new ExprEditor() {
                   public void edit(MethodCall m) throws CannotCompileException {

                     if (!methodName.equals(m.getMethodName())) return;
                     // $proceed($$) makes the original call with its original arguments; the block
                     // is compiled at each matching call site.
                     m.replace("{  $_ = $proceed($$);" + insertAfterCall + "}");
                   }
                 }
                 );

  }


  public static boolean isWildFly(ClassPool pool, ClassLoader loader) {
    // Comparing by class name means no JBoss class has to be loaded to reject other loaders.
    if (!"org.jboss.modules.ModuleClassLoader".equals(loader.getClass().getName())) return false;
    try {
      // org.jboss.modules.ModuleClassLoader
      CtClass clazz = pool.getCtClass("org.jboss.modules.ModuleClassLoader");
      // iterateResources
      clazz.getDeclaredMethod("iterateResources");
      // getDeclaredMethod throws NotFoundException when the method is absent, so reaching this
      // line means it exists.
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }
}

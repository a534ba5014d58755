/*
 * Helpers shared by the WildFly processors: a logger, a call interceptor that runs extra source
 * after a named call, and a test for WildFly's module class loader. The loader test also requires
 * that class to declare iterateResources.
 */
package org.zeroturnaround.javarebel.integration.wildfly;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Util {
  
  public static final Logger log = LoggerFactory.getLogger("Wildfly");
  
  /**
   * Every call to methodName inside targetMethod is replaced by one that stores the result in $_
   * and then runs insertAfterCall. Any Exception is logged and rethrown. insertAfterCall must be
   * complete Javassist source, for example "$_ = jrMapUrl($_);".
   */
  public static void interceptMethodCall(ClassPool pool, CtMethod targetMethod, final String methodName, final String insertAfterCall) throws CannotCompileException {
    targetMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (methodName.equals(m.getMethodName())) {
          m.replace(""+
              "{" +
              "  try {" +
              "    $_ = $proceed($$);" +
              "    " + insertAfterCall +
              "  } catch (Exception e) {" +
              "    LoggerFactory.getLogger(\"WildFly\").error(e);" +
              "    throw e;" +
              "  }" +
              "}" +
              "");
        }
      }
    });
  }
  
  /**
   * The loader's class name must match exactly, so subclasses return false. A NotFoundException
   * for the class or for iterateResources also yields false.
   */
  public static boolean isWildFly(ClassPool pool, ClassLoader loader) {
    if (!"org.jboss.modules.ModuleClassLoader".equals(loader.getClass().getName())) {
      return false;
    }
    try {
      CtClass cCl = pool.getCtClass("org.jboss.modules.ModuleClassLoader");
      cCl.getDeclaredMethod("iterateResources");
      return true;
    } catch (NotFoundException e) {}
    return false;
  }

}

/*
 * Adds diagnostics to Jersey's request scope class, and only when the class has an isActive field.
 * The checkState calls in current, retrieveCurrent and setCurrent first warn, with a stack trace,
 * when the scope is already shut down. Construction and shutdown are traced to the "Jersey2"
 * logger.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RequestScopeCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (!JavassistUtil.hasDeclaredField(ctClass, "isActive")) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");

    checkShutDown(ctClass.getDeclaredMethod("current"));
    checkShutDown(ctClass.getDeclaredMethod("retrieveCurrent"));
    // setCurrent goes through the helper lookup, and checkShutDown accepts a null result from it.
    checkShutDown(JavassistUtil.getDeclaredMethod(ctClass, "setCurrent"));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only constructors calling super, not this(...), get the trace, so a chained construction
      // is logged once.
      if (c.callsSuper()) {
        c.insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Create RequestScope \" + this);");
      }
    }
    ctClass.getDeclaredMethod("shutdown").insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Shutdown RequestScope \" + this);");

  }

  private void checkShutDown(CtMethod method) throws CannotCompileException {
    if (method == null) {
      return;
    }

    method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("checkState".equals(m.getMethodName())) {
            // The new Exception records the caller's stack. checkState still runs afterwards with
            // its original arguments, so its behavior is unchanged.
            m.replace("if (!this.isActive) "
                + " LoggerFactory.getLogger(\"Jersey2\").warn(\"Using shut down RequestScope \" + this, new Exception());"
                + "$_ = $proceed($$);");
          }
        }
      });
  }
}

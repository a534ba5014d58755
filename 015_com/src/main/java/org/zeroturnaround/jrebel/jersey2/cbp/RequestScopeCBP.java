/*
 * Adds diagnostics to Jersey's request scope. Inside current, retrieveCurrent and setCurrent, each
 * checkState call first logs a warning with a stack trace when the scope is no longer active.
 * Scope creation and shutdown are traced. Scope classes without an isActive field are left
 * untouched, because the injected check reads that field.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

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
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "isActive")) {
      return;
    }
    classPool.importPackage("org.zeroturnaround.javarebel");

    checkShutDown(ctClass.getDeclaredMethod("current"));
    checkShutDown(ctClass.getDeclaredMethod("retrieveCurrent"));
    // setCurrent is looked up through JavassistUtil. checkShutDown returns without change when
    // handed null.
    checkShutDown(JavassistUtil.getDeclaredMethod(ctClass, "setCurrent"));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super get the trace, so a constructor delegating to this(...)
      // does not log the same object twice.
      if (constructor.callsSuper()) {
        constructor.insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Create RequestScope \" + this);");
      }
    }
    CtMethod method = ctClass.getDeclaredMethod("shutdown");
    // insertAfter without the finally option runs on normal return only, so a shutdown that throws
    // is not traced.
    method.insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Shutdown RequestScope \" + this);");
  }

  /**
   * Rewrites every checkState call in the given method; a null method is ignored.
   */
  private void checkShutDown(CtMethod method) throws CannotCompileException {
    if (method == null) {
      return;
    }

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("checkState".equals(m.getMethodName())) {
          // The original checkState still runs afterwards, so its own handling of an inactive
          // scope is kept. The new Exception only captures the caller's stack for the warning.
          m.replace("if (!this.isActive) " +
              " LoggerFactory.getLogger(\"Jersey2\").warn(\"Using shut down RequestScope \" + this, new Exception());" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
}

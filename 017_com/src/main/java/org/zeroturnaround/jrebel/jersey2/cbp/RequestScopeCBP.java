/*
 * Instruments a request scope class only when it declares an isActive field. The methods current,
 * retrieveCurrent and, when present, setCurrent are rewritten by RequestScopeEditor. Trace logging
 * is appended to constructors that call super and to shutdown().
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RequestScopeCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Classes without isActive are left untouched.
    if (!JavassistUtil.hasDeclaredField(cc, "isActive")) {
      return;
    }
    pool.importPackage("org.zeroturnaround.javarebel");

    checkShutDown(cc.getDeclaredMethod("current"));
    checkShutDown(cc.getDeclaredMethod("retrieveCurrent"));
    // Unlike the two lookups above, setCurrent goes through JavassistUtil; checkShutDown skips a
    // null method.
    checkShutDown(JavassistUtil.getDeclaredMethod(cc, "setCurrent"));

    String trace = "LoggerFactory.getLogger(\"Jersey2\").trace(\"Create RequestScope \" + this);";
    for (CtConstructor c : cc.getDeclaredConstructors()) {
      // Constructors that delegate through this(...) are skipped, so a constructor chain traces
      // creation once.
      if (c.callsSuper()) {
        c.insertAfter(trace);
      }
    }

    CtMethod shutdown = cc.getDeclaredMethod("shutdown");
    shutdown.insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Shutdown RequestScope \" + this);");
  }

  private void checkShutDown(CtMethod method) throws CannotCompileException {
    if (method == null) {
      return;
    }
    method.instrument(new RequestScopeEditor(this));
  }

}

/*
 * Rewrites the createAndRegisterBundleStartTracker method so that each ThreadPoolExecutor it
 * constructs is built with changed arguments. A missing method raises NotFoundException, which
 * propagates out of process.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CoreBundleActivatorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod ctMethod = ctClass.getDeclaredMethod("createAndRegisterBundleStartTracker");
    ctMethod.instrument(new ExprEditor() {

      public void edit(NewExpr newExpr) throws CannotCompileException {
        String className = newExpr.getClassName();
        if ("java.util.concurrent.ThreadPoolExecutor".equals(className)) {
          // $2, the second constructor argument (maximumPoolSize in ThreadPoolExecutor's
          // constructors), becomes 10 and $5, the work queue, becomes an unbounded
          // LinkedBlockingQueue; $proceed($$) then builds the executor from the edited arguments.
          newExpr.replace("$2 = 10;" + "$5 = new java.util.concurrent.LinkedBlockingQueue();" + "$_ = $proceed($$);");
        }
      }

    });
  }

}

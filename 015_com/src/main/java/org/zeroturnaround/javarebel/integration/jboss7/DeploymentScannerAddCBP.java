/*
 * Rewrites newScheduledThreadPool calls inside createScannerExecutorService, or inside execute
 * when that method is absent, so that a requested pool size of 2 becomes 3. If neither method is
 * declared, the class is left untouched.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DeploymentScannerAddCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader tccl, final CtClass ctClass) throws Exception {
    // JavassistUtil.getDeclaredMethod returns null rather than throwing when the method is
    // missing, which the checks below rely on.
    CtMethod ctMethod = JavassistUtil.getDeclaredMethod(ctClass, "createScannerExecutorService");
    if (ctMethod == null) {
      ctMethod = JavassistUtil.getDeclaredMethod(ctClass, "execute");
    }
    if (ctMethod == null) {
      return;
    }
    ctMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Matched by method name only; for example newScheduledThreadPool(2, f) becomes
        // newScheduledThreadPool(3, f), while a size of 4 passes through unchanged.
        if ("newScheduledThreadPool".equals(methodCall.getMethodName())) {

          // raise a scheduled pool size of 2 to 3
          methodCall.replace("int cnt = $1;" +
                             "if (cnt == 2)" +
                             "  cnt = 3;" +
                             "$_ = $proceed(cnt, $2);");
        }
      }
    });
  }

}

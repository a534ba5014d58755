/*
 * Raises the thread count of scheduled pools made in the deployment scanner's
 * `createScannerExecutorService`, or in `execute` when that method is absent. Each
 * `newScheduledThreadPool` call asking for 2 threads gets 3, and other counts pass through. A
 * class with neither method is left as is.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DeploymentScannerAddCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "createScannerExecutorService");
    if (method == null) {
      method = JavassistUtil.getDeclaredMethod(ctClass, "execute");
    }
    if (method == null) {
      return;
    }
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newScheduledThreadPool".equals(m.getMethodName())) {
          // `$2` passes the second argument unchanged. `newScheduledThreadPool(2, f)` becomes `(3,
          // f)`, while `(1, f)` or `(4, f)` stay as written.
          m.replace("int cnt = $1;" +
              "if (cnt == 2)" +
              "  cnt = 3;" +
              "$_ = $proceed(cnt, $2);");
        }
      }
    });
  }
}

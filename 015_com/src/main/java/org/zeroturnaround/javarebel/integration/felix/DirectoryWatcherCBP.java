/*
 * Inside doProcess, suppresses log calls whose second argument starts with "Unable to create jar
 * for: ". All other log calls pass through. Classes without doProcess are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DirectoryWatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, final CtClass cc) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(cc, "doProcess")) return;

    cc.getDeclaredMethod("doProcess").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("log".equals(m.getMethodName())) {
          // $2 is the call's second argument, so a null message is still logged. Any call named
          // log is matched, whatever class declares it.
          m.replace("{" +
                    "  if ($2 == null || !$2.startsWith(\"Unable to create jar for: \")) {" +
                    "    $proceed($$);" +
                    "  }" +
                    "}");
        }
      }
    });
  }
}

/*
 * Patches a class's deduplicateLists method so that it hands back the lists it built instead of
 * unmodifiable views of them.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PathUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // A null result means the class has no deduplicateLists, and the class is then left unchanged.
    CtMethod deduplicate = JavassistUtil.getDeclaredMethod(ctClass, "deduplicateLists");
    if (deduplicate != null) {
      // Keep the deduplicated lists modifiable by dropping the unmodifiableList wrapping
      deduplicate.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("unmodifiableList".equals(m.getMethodName())) {
            // $_ = $1 makes the call's result its own argument, so the wrapping call is skipped
            // and the list itself is used.
            m.replace("$_ = $1;");
          }
        }
      });
    }
  }
}

/*
 * Rewrites deduplicateLists so that each unmodifiableList call inside it is replaced by its own
 * argument. The lists it produces therefore stay modifiable, and no wrapper objects are created.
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

public class PathUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // keep the deduplicated path lists modifiable by dropping the unmodifiableList wrapping
    CtMethod dedup = JavassistUtil.getDeclaredMethod(cc, "deduplicateLists");
    // JavassistUtil.getDeclaredMethod gives null when the method is absent, so such a class is
    // left as it is instead of failing the patch.
    if (dedup != null) {
      dedup.instrument(new ExprEditor() {

        public void edit(MethodCall call) throws CannotCompileException {
          if ("unmodifiableList".equals(call.getMethodName())) {
            call.replace("$_ = $1;");
          }
        }
      });
    }
  }
}

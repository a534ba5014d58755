/*
 * Removes each call to removeAttribute inside the class's retrieve method, so retrieve leaves
 * those attributes in place. A class without a retrieve method passes through unchanged.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieve")) {
      // The lookup by name alone returns a single retrieve method, so if there are several
      // overloads only that one is instrumented.
      ctClass.getDeclaredMethod("retrieve").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("removeAttribute".equals(m.getMethodName())) {
            // Replacing with an empty statement drops the call and any value it would have
            // returned.
            m.replace("");
          }
        }
      });
    }
  }
}

/*
 * Rewrites a class's bytecode with Javassist as it loads: if the class declares a method named
 * retrieve, every call inside that method to a method named removeAttribute is replaced with an
 * empty statement.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Removes the removeAttribute calls from the retrieve method.
 */
public class UtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This check must come first, because Javassist's getDeclaredMethod throws NotFoundException
    // when no method has that name.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieve")) {
      CtMethod method = ctClass.getDeclaredMethod("retrieve");
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("removeAttribute".equals(m.getMethodName())) {
            // Calls are matched by method name alone, whatever class declares removeAttribute or
            // whatever its parameters are.
            m.replace("");
          }
        }
      });
    }
  }

}

/*
 * Makes represent pass the origin of its type-description argument to the objects it builds.
 * Parameter 1 is copied into a local variable. Each new expression in the body is then wrapped to
 * copy that argument's origin onto the result when both implement JrType.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InstrumentedTypeFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage(JrType.class.getName());

    CtMethod method = ctClass.getDeclaredMethod("represent");
    // Gives parameter 1 a fixed local name so the replacement source below can refer to it.
    JavassistUtil.addLocalForParameter(method, 1, "jrTypeDescription");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr expr) throws CannotCompileException {
        expr.replace("{" +
            "  $_ = $proceed($$);" +
            "  if ($_ instanceof JrType && jrTypeDescription instanceof JrType) {" +
            "    ((JrType)$_).jrSetOrigin(((JrType)jrTypeDescription).jrGetOrigin());" +
            "  }" +
            "}");
      }
    });
  }

}

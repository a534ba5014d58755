/*
 * Rewrites getJavaFileObject so that its first equals call is also true when its receiver equals
 * the string "file". $proceed runs the original equals twice on the same receiver, first with the
 * original argument and then with "file". The flag limits the change to that first call and leaves
 * later calls unchanged.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspJavaFileObjectResolverCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
          throws Exception {
    ctClass.getDeclaredMethod("getJavaFileObject").instrument(new ExprEditor() {
      boolean first = true;
      public void edit(MethodCall m) throws CannotCompileException {
        if (first && "equals".equals(m.getMethodName())) {
          m.replace("{  $_ = $proceed($$) || $proceed(\"file\");" +
                  "}");
          first = false;
        }
      }
    });
  }
}

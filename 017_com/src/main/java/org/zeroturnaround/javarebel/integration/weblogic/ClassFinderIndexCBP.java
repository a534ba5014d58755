/*
 * Instruments the target class's declared index method with an expression editor that visits every
 * method call in its body. Only calls named getPackageNames are rewritten.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes every "getPackageNames" call inside the "index" method
 * yield null instead of its real result.
 * 
 */
public class ClassFinderIndexCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
      throws Exception {
    // If the class declares no index method, the lookup throws and process fails.
    ctClass.getDeclaredMethod("index").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
  
        if ("getPackageNames".equals(m.getMethodName())) {
          // $_ is the call's result, and the replacement never calls the original method, so the
          // index code always sees null.
          m.replace("$_ = null;");
        }
      }

    });
  }
}

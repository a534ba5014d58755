/*
 * In the finder's index method, every call to getPackageNames is replaced so that its result is
 * null, and other calls are untouched. A class with no index method makes process throw
 * NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassFinderIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public ClassFinderIndexCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("index");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPackageNames".equals(m.getMethodName())) {
          // The original getPackageNames call is no longer made; index sees null as its result.
          m.replace("$_ = null;");
        }
      }
    });
  }
}

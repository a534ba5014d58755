/*
 * Changes postConstruct so that, right after its getImpl call, it starts the web container and
 * returns.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerStarterCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = clazz.getDeclaredMethod("postConstruct");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $_ keeps getImpl's result, and the return leaves postConstruct itself, so statements
        // after that call are skipped, and with several getImpl calls it returns at the first.
        if("getImpl".equals(m.getMethodName())) {
          m.replace("{"
              + "  $_ = $proceed($$);"
              + "  startWebContainer();"
              + "  return;"
              + "}");
        }
      }
    });
  }
}

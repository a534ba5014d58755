/*
 * Lowers the log level of tag library scanning. In scanWarForTagLibs and scanJarForTagLibs, every
 * call named warning is rewritten to call debug on the same receiver with the same arguments. Each
 * method is edited in its own try block, so a missing one is skipped silently and the other is
 * still changed.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GeronimoDeploymentLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod scanWarForTagLibs = ctClass.getDeclaredMethod("scanWarForTagLibs");
      scanWarForTagLibs.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          if ("warning".equals(methodName)) {
            // $0 is the receiver of the original call, $$ its full argument list, and the debug
            // result is assigned to $_, the value of the replaced expression.
            m.replace("{  $_ = $0.debug($$);}");
          }
        }
      });
    } catch (NotFoundException e) {}

    try {
      CtMethod scanJarForTagLibs = ctClass.getDeclaredMethod("scanJarForTagLibs");
      scanJarForTagLibs.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          if ("warning".equals(methodName)) {
            m.replace("{  $_ = $0.debug($$);}");
          }
        }
      });
    } catch (NotFoundException e) {}

  }
}

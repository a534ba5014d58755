/*
 * Rewrites two tag-library scanning methods so that every call to a method named warning inside
 * them becomes a call to debug on the same receiver with the same arguments, its return value
 * passed through $_. The two methods are handled independently, so a missing one is skipped
 * without affecting the other.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Turns the warnings logged while scanning for tag libraries into debug messages.
 */
public class GeronimoDeploymentLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      CtMethod method = ctClass.getDeclaredMethod("scanWarForTagLibs");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          // Matching is by method name only, so any warning call in these bodies is redirected,
          // whatever its receiver type or argument list.
          if ("warning".equals(call.getMethodName())) {
            call.replace("{" +
                "  $_ = $0.debug($$);" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
    }
    try {
      CtMethod method = ctClass.getDeclaredMethod("scanJarForTagLibs");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          if ("warning".equals(call.getMethodName())) {
            call.replace("{" +
                "  $_ = $0.debug($$);" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
    }
  }
  
}

/*
 * Rewrites the release method of the processed class with javassist so that each close call inside
 * it runs only when the _jarConnection field is null or that connection does not use caches. A
 * class with no declared release method is left unchanged, because the NotFoundException is
 * swallowed.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyJarFileResourceCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    try {      
      CtMethod ctMethod = ctClass.getDeclaredMethod("release");
      ctMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls named close are rewritten. In the replacement, $proceed($$) runs the
          // original call with its original target and arguments.
          if(!"close".equals(m.getMethodName())) return;
          // only close the jar when the connection does not use caches
          m.replace("if (this._jarConnection == null || !this._jarConnection.getUseCaches()) { " +
              " $proceed($$);" +
          "}");
        }
      });
    }
    catch(NotFoundException ignore) { }
  }
}

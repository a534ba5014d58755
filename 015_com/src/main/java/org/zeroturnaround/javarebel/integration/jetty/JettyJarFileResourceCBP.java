/*
 * Rewrites the release method so that each close call inside it runs only when the _jarConnection
 * field is null or doesn't use caches. A cached jar connection is thus left open on release. A
 * class without a release method is left unchanged by the empty catch.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JettyJarFileResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {    
    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("release");
      ctMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("close".equals(m.getMethodName())) {
            // The condition reads this._jarConnection, so the patched class must have that field
            // for the replacement to compile; every call named close in release is matched,
            // whatever its receiver.
            m.replace("if (this._jarConnection == null || !this._jarConnection.getUseCaches()) {" +
                "  $proceed($$);" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {}
  }
    
}

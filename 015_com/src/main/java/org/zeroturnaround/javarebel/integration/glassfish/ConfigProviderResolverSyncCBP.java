/*
 * Rewrites the method named await so every call to an await method inside it gets thirty times its
 * first argument, while the second argument passes through unchanged; for example, a call with 5
 * runs as a call with 150. Classes without a declared await are left untouched.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigProviderResolverSyncCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    // hasDeclaredMethod guards getDeclaredMethod, which would throw NotFoundException when no
    // await is declared.
    if(JavassistUtil.hasDeclaredMethod(ctClass, "await")) {
      CtMethod await = ctClass.getDeclaredMethod("await");
      await.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("await".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($1 * 30, $2);"); // waits thirty times longer
          }
        }
      });
    }
  }
}

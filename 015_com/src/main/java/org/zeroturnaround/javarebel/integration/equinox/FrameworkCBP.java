/*
 * Patches the Equinox framework class in two ways. It boot-delegates the agent packages through
 * EquinoxIntegrationUtil when isBootDelegationPackage(String) is declared. It also changes
 * installURLStreamHandlerFactory so that, at each setURLStreamHandlerFactory call there, the
 * factory being installed is first asked to create its "jar" handler, after which the original
 * call proceeds.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FrameworkCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod method = cc.getDeclaredMethod("isBootDelegationPackage", pool.get(new String[] {String.class.getName()}));
      EquinoxIntegrationUtil.patchBootDelegationPackage(method, pool);
    } catch (NotFoundException e) {}

    // A null result means the method is absent, and this step is skipped.
    CtMethod installURLStreamHandlerFactory = JavassistUtil.getDeclaredMethod(cc, "installURLStreamHandlerFactory");
    if (installURLStreamHandlerFactory != null) {
      installURLStreamHandlerFactory.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // $1 is the factory argument; the handler it creates is discarded. $proceed keeps the
          // original call and its result.
          if ("setURLStreamHandlerFactory".equals(m.getMethodName())) {
            // Create the "jar" handler before the factory gets installed
            m.replace(
                "{" +
                "  $1.createURLStreamHandler(\"jar\");" +
                "  $_ = $proceed($$);" +
                "}");
          }
        }});
    }
   }
}

/*
 * Rewrites the call method of the targeted Jersey class so that its error calls are logged instead
 * of made while a reload is in progress.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected source name MonitorUtil and LoggerFactory without package
    // prefixes.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.jrebel.integration.jersey2");
    CtMethod m = ctClass.getDeclaredMethod("call");
    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call to a method named error is wrapped. While the JR_JERSEY2_RELOAD monitor is
        // active, only its first argument is logged. Otherwise the original call runs with all its
        // arguments.
        if ("error".equals(m.getMethodName())) {
          m.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {" + 
                    "  LoggerFactory.getLogger(\"Jersey2\").info(\"Suppress Jersey error: {}\", $1);" +
                    "} else {" + 
                    "  $_ = $proceed($$);" + 
                    "}");
        }
      }

    });
  }

}

/*
 * Rewrites the call method of the given class so that each call inside it to a method named error
 * is skipped while the JR_JERSEY2_RELOAD monitor is active, logging the call's first argument to
 * the Jersey2 logger instead; when the monitor is inactive the original call runs unchanged.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must be in the pool before instrument compiles the snippet below, since it
    // names MonitorUtil and LoggerFactory without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");

    ctClass.getDeclaredMethod("call").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("error".equals(m.getMethodName())) {
          // $1 is the error call's first argument, filled into the {} placeholder of the log
          // message.
          m.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {"
              + "  LoggerFactory.getLogger(\"Jersey2\").info(\"Suppress Jersey error: {}\", $1);"
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }

}

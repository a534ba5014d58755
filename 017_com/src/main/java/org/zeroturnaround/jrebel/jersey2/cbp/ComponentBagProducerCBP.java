/*
 * Rewrites the call method of the processed class so that each call to a method named error is
 * suppressed while the JR_JERSEY2_RELOAD monitor is active, with its first argument logged at info
 * level instead.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends JavassistClassBytecodeProcessor{
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception{
    // These imports let the injected source name MonitorUtil and LoggerFactory without package
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2");

    CtMethod m = cc.getDeclaredMethod("call");
    m.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("error".equals(m.getMethodName())) {
                // The monitor check happens at each call, not at instrumentation time. When it is
                // inactive, the original error call runs unchanged through $proceed($$).
                m.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) { "
                      + " LoggerFactory.getLogger(\"Jersey2\").info(\"Suppress Jersey error: {}\", $1);}"
                      + " else {"
                      + "  $_ = $proceed($$);"
                      + "}");
            }
          }
        }
        );
  }
}

/*
 * Adds logging to the openStream method of a JBoss 5 zip entry handler while the RESOURCE_CREATED
 * monitor is active. On entry it logs the handler's identity with a RuntimeException to record the
 * calling path. Each nested call named openStream in the body is preceded by a log of its target,
 * then proceeds with its arguments and result unchanged.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ZipEntryHandlerCBP for JBoss 5
 */
public class ZipEntryHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.getDeclaredMethod("openStream").insertBefore(
        "{" +
            "  if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
            "    LoggerFactory.getInstance().info(\"openStream of \" + MiscUtil.identityToString($0), new RuntimeException());" +
            "}"
    );
    // Inside the replaced call, $0 is the target of the nested call, not the handler. So the log
    // names the object the stream request is forwarded to, and $_ = $proceed($$) keeps the
    // original return value.
    ctClass.getDeclaredMethod("openStream").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
            if ("openStream".equals(m.getMethodName())) {
              m.replace(
                  "{" +
                  "  if (MonitorUtil.isActive(\"RESOURCE_CREATED\"))" +
                  "    LoggerFactory.getInstance().info(\"will forward to \" + MiscUtil.identityToString($0));" +
                  "  $_ = $proceed($$);" +
                  "}"
              );
            }
      }
    });
  }

}

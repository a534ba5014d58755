/*
 * Injects a call at the end of the server's start method that tells the server integration the
 * server is running, and logs any error instead of propagating it. The method is found by trying
 * start, then startInternal, then doStart.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerStartCBP extends JavassistClassBytecodeProcessor {

  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod startMethod = null;

    try {
      startMethod = ctClass.getDeclaredMethod("start");
    } catch (NotFoundException ex) {
      try {
        startMethod = ctClass.getDeclaredMethod("startInternal");
      } catch (NotFoundException e) {
        // If none of the three names is declared, this last lookup's NotFoundException escapes
        // process.
        startMethod = ctClass.getDeclaredMethod("doStart");
      }
    }

    startMethod.insertAfter("try {"
        + "  ServerIntegrationFactory.getInstance().fireServerRunning();"
        + "}"
        + "catch (Throwable t) {"
        + "  LoggerFactory.getInstance().errorEcho(t);"
        + "}");
  }
}

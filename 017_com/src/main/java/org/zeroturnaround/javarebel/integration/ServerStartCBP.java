/*
 * Rewrites a server class with Javassist so that after its start method finishes, it calls
 * fireServerRunning on the ServerIntegrationFactory instance and echoes any Throwable to the
 * logger instead of letting it escape.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerStartCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // Lets the injected source name ServerIntegrationFactory and LoggerFactory without package
    // prefixes.
    pool.importPackage("org.zeroturnaround.javarebel");

    // Tries start, then startInternal, then doStart; if none is declared, the last
    // NotFoundException propagates out of process.
    CtMethod m = null;
    try {
      m = cc.getDeclaredMethod("start");
    } catch (NotFoundException e) {
      try {
        m = cc.getDeclaredMethod("startInternal");
      } catch (NotFoundException e2) {
        m = cc.getDeclaredMethod("doStart");
      }
    }
    m.insertAfter("try {  ServerIntegrationFactory.getInstance().fireServerRunning();}catch (Throwable t) {  LoggerFactory.getInstance().errorEcho(t);}");
  }

}

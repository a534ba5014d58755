/*
 * Patches the launcher's run method so that a server-running event fires after it completes.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Oc4jLauncherCBP extends JavassistClassBytecodeProcessor {
  // Fires the server running event after run()
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // insertAfter places the code on normal return only, so a run that throws fires nothing.
    // Catching Throwable stops a failure while firing from escaping run; it is logged instead.
    ctClass.getDeclaredMethod("run").insertAfter(
       "try {" +
       "  ServerIntegrationFactory.getInstance().fireServerRunning();" +
       "}" +
       "catch (Throwable t) {" +
       "  LoggerFactory.getInstance().errorEcho(t);" +
       "}");
  }
}

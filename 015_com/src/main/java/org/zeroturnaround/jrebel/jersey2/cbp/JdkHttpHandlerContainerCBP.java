/*
 * Patches the JDK HTTP server container's handle method with the same reload pre-check used for
 * other containers. Every incoming exchange first asks Jersey2Util whether reloading is needed
 * and, if so, reloads with getConfiguration() inside a monitored, timed section. The class is left
 * unchanged unless Jersey2Util can be found in the pool.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JdkHttpHandlerContainerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    // Skipping here avoids compiling source that refers to a class the pool cannot resolve.
    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Util") == null)
      return;
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2");

    // reload the configuration before a request is handled, if required
    CtMethod service = c.getDeclaredMethod("handle");
    // reloadRequired is given the configuration and appHandler read at the time of the request.
    // The MonitorUtil section stays entered for the whole reload and is exited in finally, so a
    // failing reload still closes it and stops the timer.
    String code =
        "ResourceConfig jrConfiguration = getConfiguration();" +
            "if (org.glassfish.jersey.server.Jersey2Util#reloadRequired(jrConfiguration, appHandler)) {" +
            "    StopWatch sw = LoggerFactory.getLogger(\"Jersey2\").createStopWatch(\"jersey2reload\");" +
            "    try {" +
            "        MonitorUtil.enter(\"JR_JERSEY2_RELOAD\");" +
            "        LoggerFactory.getLogger(\"Jersey2\").infoEcho(\"Reloading Jersey 2 configuration...\");" +
            "        reload(getConfiguration());" +
            "    } finally {" +
            "        MonitorUtil.exit(\"JR_JERSEY2_RELOAD\");" +
            "        sw.stop();" +
            "    }" +
            "}";
      // The check runs at method entry, before the original handle logic sees the request.
      service.insertBefore(code);
  }
}

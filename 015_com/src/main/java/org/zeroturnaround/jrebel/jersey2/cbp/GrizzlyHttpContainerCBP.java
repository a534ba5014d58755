/*
 * Patches the container's service method so each request first asks Jersey2Util whether the
 * configuration needs reloading. If it does, the method reloads it inside a monitored, timed
 * section. When Jersey2Util is not in the class pool nothing is changed, because the injected
 * source calls it.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GrizzlyHttpContainerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    // getOrNull gives null instead of throwing when the class is absent, which turns a missing
    // helper into a no-op.
    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Util") == null)
      return;
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2");

    // *.grizzly.http.server.HttpHandler.service(Request request, Response response)
    CtMethod service = c.getDeclaredMethod("service");
    // In Javassist source, Class#method calls a static method. The check receives the current
    // configuration and appHandler, while reload receives a fresh getConfiguration() result. The
    // finally block exits the monitor section and stops the stopwatch even when reload throws.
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
      // insertBefore puts the check ahead of the original body, so a needed reload finishes before
      // the request is handled.
      service.insertBefore(code);
  }
}

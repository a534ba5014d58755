/*
 * Injects a reload check at the start of the processed class's handle() method. On each call the
 * check reads the current ResourceConfig and asks Jersey2Util whether a reload is needed. If it
 * is, the check logs, calls reload with a freshly fetched configuration inside a monitor section,
 * and times the work with a stopwatch.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Reloads the Jersey 2 configuration at the start of handle() when a reload is required.
 */
public class JdkHttpHandlerContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Weaving is skipped when Jersey2Util is not visible to the pool, because the injected code
    // calls it.
    if (pool.getOrNull("org.glassfish.jersey.server.Jersey2Util") == null) return; // No 'Jersey2Util' found.

    // These imports let the injected source use short names such as ResourceConfig, StopWatch,
    // LoggerFactory and MonitorUtil.
    pool.importPackage("java.util");
    pool.importPackage("org.glassfish.jersey.server");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.jrebel.jersey2");

    // The finally block exits the monitor section and stops the stopwatch even when reload throws.
    String instrumentation = ""
      + "ResourceConfig jrConfiguration = getConfiguration();"
      + "if (org.glassfish.jersey.server.Jersey2Util#reloadRequired(jrConfiguration)) {"
      + "  StopWatch sw = LoggerFactory.getLogger(\"Jersey2\").createStopWatch(\"jersey2reload\");"
      + "  try {"
      + "    MonitorUtil.enter(\"JR_JERSEY2_RELOAD\");"
      + "    LoggerFactory.getLogger(\"Jersey2\").infoEcho(\"Reloading Jersey 2 configuration...\");"
      + "    reload(getConfiguration());"
      + "  } finally {"
      + "    MonitorUtil.exit(\"JR_JERSEY2_RELOAD\");"
      + "    sw.stop();"
      + "  }"
      + "}";

    // handle is looked up by name only, and Javassist throws NotFoundException if the class
    // declares none.
    CtMethod m = cc.getDeclaredMethod("handle");
    m.insertBefore(instrumentation);
  }

}

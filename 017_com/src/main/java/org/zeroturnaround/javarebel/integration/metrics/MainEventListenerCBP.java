/*
 * Adds a constructor-time report of the ICEfaces version, read from the JAR manifest through
 * IceFacesVersionDetection on the constructed object's class and cut to major and minor.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Reports the IceFaces version when the patched class is constructed.
 */
public class MainEventListenerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel.util");
    // Needed as well because the injected string names IceFacesVersionDetection by its simple
    // name.
    pool.importPackage("org.zeroturnaround.javarebel.integration.metrics");
    CBPs
        .process(pool, cc)
        .insertAfterLeafCtors(
            "new VersionStats(\"icefaces\",     new MajorMinorOnlyFrameworkVersion(new IceFacesVersionDetection(getClass()))).report();");
  }
}

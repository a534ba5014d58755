/*
 * Injects code into the leaf constructors of the processed class that reports the ICEfaces
 * version, cut to major and minor, as found by a Maven metadata lookup for org.icefaces:icefaces
 * from the constructed object's class.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ICEFacesContextFactoryCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Lets the injected source string name the util classes by their simple names.
    pool.importPackage("org.zeroturnaround.javarebel.util");
    CBPs.process(pool, cc).insertAfterLeafCtors("new VersionStats(\"icefaces\",  new MajorMinorOnlyFrameworkVersion(    new MavenVersionDetector(getClass(), \"org.icefaces\", \"icefaces\")  )).report();");
  }
}

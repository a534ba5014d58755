/*
 * Injects a richfaces version report into the leaf constructors, picking the version source from
 * which members the processed class declares.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VersionBeanVersionCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel.util");
    // Tried first, so a class with both getMajor and an implementationVersion field reports
    // through getMajor() and getMinor().
    if (JavassistUtil.hasDeclaredMethod(cc, "getMajor")) {
      CBPs.process(pool, cc).insertAfterLeafCtors(
          "new VersionStats(\"richfaces\", new ConstantFrameworkVersion(getMajor(), getMinor())).report();");
    } else if (JavassistUtil.hasDeclaredField(cc, "implementationVersion")) {
      CBPs
          .process(
              pool,
              cc)
          .insertAfterLeafCtors(
              "new VersionStats(\"richfaces\", new MajorMinorOnlyFrameworkVersion(new ConstantFrameworkVersion(implementationVersion))).report();");
    }
  }
}

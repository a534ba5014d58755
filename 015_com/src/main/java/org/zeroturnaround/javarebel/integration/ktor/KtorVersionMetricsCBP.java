/*
 * Reports the Ktor version in use by inserting, after each leaf constructor of the target class, a
 * call that passes "ktor" and the target class to VersionStats.reportPackageImplVersion.
 */
package org.zeroturnaround.javarebel.integration.ktor;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class KtorVersionMetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());

    CBPs.process(pool, ctClass)
      .insertAfterLeafCtors("{" +
        "VersionStats.reportPackageImplVersion(\"ktor\", " + ctClass.getName() + ".class);" +
        "}");
  }

}

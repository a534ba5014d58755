/*
 * Reports the Micronaut version in use by inserting a VersionStats.reportPackageImplVersion call,
 * with "micronaut" and the target class, at the start of the target's run(Class[], String[])
 * method.
 */
package org.zeroturnaround.javarebel.integration.micronaut;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class MicronautVersionMetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());

    // getDeclaredMethod throws NotFoundException when no run method with exactly these parameter
    // types is declared, so process fails for such a class.
    ctClass.getDeclaredMethod("run", pool.get(new String[] {Class[].class.getName(), String[].class.getName()}))
      .insertBefore("{" +
        "VersionStats.reportPackageImplVersion(\"micronaut\", " + ctClass.getName() + ".class);" +
        "}");
  }

}

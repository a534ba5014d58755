/*
 * Hooks the end of computeVersion so that the value VERSION holds at that point is passed to
 * JenkinsVersionDetector.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Detects Jenkins version from the VERSION field after computeVersion().
 */
public class JenkinsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());
    // When computeVersion is absent, skipIfNoMethod leaves the class as it is; the snippet reads
    // VERSION unqualified, so it must resolve to a field visible in the patched class.
    CBPs.process(pool, ctClass)
      .skipIfNoMethod("computeVersion")
      .insertAfter("computeVersion", "{ " +
          " " + JenkinsVersionDetector.class.getName() + ".detectVersion(VERSION);" +
          "}");
  }
}

/*
 * Hooks a class's computeVersion so that, after it returns, the value of its VERSION field is
 * passed to JenkinsVersionDetector.detectVersion. The chain is guarded by skipIfNoMethod for
 * classes that lack computeVersion.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class JenkinsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());

    // The inserted block runs after computeVersion's body, so VERSION is read only once that
    // method has finished.
    CBPs.process(pool, ctClass)
      .skipIfNoMethod("computeVersion")
      .insertAfter("computeVersion",
                   "{  " +
                   JenkinsVersionDetector.class.getName() + ".detectVersion(VERSION);" +
                   "}"
      );
  }
}

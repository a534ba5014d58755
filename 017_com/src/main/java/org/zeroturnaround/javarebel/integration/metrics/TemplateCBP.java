/*
 * Injects into the leaf constructors a call that reports the freemarker version taken from the
 * package implementation version of the constructed object's class.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class TemplateCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel.util");
    CBPs.process(pool, cc).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"freemarker\", getClass());");
  }
}

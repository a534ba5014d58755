/*
 * Adds a statement at the end of each constructor that CBPs treats as a leaf. The statement
 * reports the swagger package's implementation version, using the runtime class of the instance
 * being built.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SwaggerConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    // Importing the full class name lets the injected statement call VersionStats without a
    // package prefix.
    pool.importPackage(VersionStats.class.getName());

    CBPs.process(pool, ct).insertAfterLeafCtors(
        "VersionStats.reportPackageImplVersion(\"swagger\", getClass());");
  }

}

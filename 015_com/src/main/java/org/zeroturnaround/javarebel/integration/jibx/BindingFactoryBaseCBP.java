/*
 * Adds version reporting to the processed JiBX class. After the constructors chosen by the CBPs
 * helper's insertAfterLeafCtors, it inserts a call to VersionStats.reportAnyManifestVersion with
 * "jibx" and the processed class's own class literal.
 */
package org.zeroturnaround.javarebel.integration.jibx;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class BindingFactoryBaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Javassist compiles the inserted source when it is added, so this import must come first for
    // the short name VersionStats to resolve.
    pool.importPackage(VersionStats.class.getName());
    CBPs.process(pool, ctClass).insertAfterLeafCtors("VersionStats.reportAnyManifestVersion(\"jibx\", " + ctClass.getName() + ".class);");
  }
}

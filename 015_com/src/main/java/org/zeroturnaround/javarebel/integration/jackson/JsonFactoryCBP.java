/*
 * Patches the processed class so that its static initializer, created if the class has none, ends
 * by reporting a bundle version under the name "jackson", passing the patched class itself.
 */
package org.zeroturnaround.javarebel.integration.jackson;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Reports bundle version.
 */
public class JsonFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // Importing VersionStats lets the inserted source name it unqualified.
    cp.importPackage(VersionStats.class.getName());
    // get static initializer
    CtConstructor init = ctClass.makeClassInitializer();
    // report the version once the class is initialized
    init.insertAfter("VersionStats.reportBundleVersion(\"jackson\", "+ctClass.getName()+".class);");
  }
}

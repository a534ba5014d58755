/*
 * Patches the static initializer of a Jimmer class so that, once the class is initialized, it
 * reports a version string built from JimmerVersion.major and minor through VersionStats.
 */
package org.zeroturnaround.javarebel.integration.jimmer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reports the Jimmer version (major.minor) once the class is initialized.
 */
public class MetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel.util");
    pool.importPackage("org.babyfish.jimmer");

    CtConstructor classInitializer = ctClass.getClassInitializer();
    // The source string is compiled here, so both imports above are needed for the short names;
    // with major 0 and minor 8 the reported string is "0.8.x".
    classInitializer.insertAfter(
      "new VersionStats(\"jimmer\", " +
        "FrameworkVersionDetectors.byVersionString" +
        "(JimmerVersion.major + \".\" + JimmerVersion.minor + \".x\")" +
        ").report();");


  }
}

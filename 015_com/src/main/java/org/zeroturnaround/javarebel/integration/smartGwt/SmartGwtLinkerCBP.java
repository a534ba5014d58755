/*
 * Appends a version report to the leaf constructors of the processed class. Each run builds a
 * VersionDetector from the new instance, wraps it in MajorMinorOnlyFrameworkVersion and passes it
 * to VersionStats under the name smart-gwt.
 */
package org.zeroturnaround.javarebel.integration.smartGwt;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SmartGwtLinkerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Each importPackage call is given a full class name, which lets the inserted snippet use the
    // simple names.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());
    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("new VersionStats(\"smart-gwt\", " +
            "  new MajorMinorOnlyFrameworkVersion(" +
            "    new VersionDetector(this)" +
            "  )" +
            ").report();"
        );
  }

}

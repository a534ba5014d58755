/*
 * Adds a private static helper to the application class and calls it at the end of each
 * constructor that calls a superclass constructor. The helper uses VersionStats to report the
 * detected dropwizard-core version, reduced to major and minor.
 */
package org.zeroturnaround.javarebel.integration.dropwizard;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel.util");
    // Importing the class's own name lets the helper source refer to Application unqualified.
    pool.importPackage(cc.getName());
    cc.addMethod(CtMethod.make("private static void jrReportFramework() {"
        + "  new VersionStats(\"dropwizard\","
        + "      new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(Application.class, \"io.dropwizard\", \"dropwizard-core\"))"
        + "  ).report();"
        + "}", cc));
    for (CtConstructor constructor : cc.getConstructors()) {
      // Constructors that delegate to this(...) are skipped, so an object built through a chain of
      // constructors reports once rather than once per constructor.
      if (constructor.callsSuper()) {
        constructor.insertAfter("jrReportFramework();");
      }
    }
  }
  
}

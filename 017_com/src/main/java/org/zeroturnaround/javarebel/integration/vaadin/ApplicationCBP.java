/*
 * Rewrites a class as it loads so that its constructors report a bundle version under the key
 * "vaadin", passing the class's own literal.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationCBP extends JavassistClassBytecodeProcessor {
  static Class class$org$zeroturnaround$javarebel$util$VersionStats;

  public ApplicationCBP() {
  }

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Imports VersionStats into the pool so the inserted source can name it unqualified; the Class
    // is resolved on first use and kept in the static field.
    pool.importPackage((class$org$zeroturnaround$javarebel$util$VersionStats == null ? (class$org$zeroturnaround$javarebel$util$VersionStats = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : class$org$zeroturnaround$javarebel$util$VersionStats).getName());
    CBPs.process(pool, cc).insertAfterLeafCtors("VersionStats.reportBundleVersion(\"vaadin\", " + cc.getName() + ".class);");
  }

  /**
   * Turns a missing class into NoClassDefFoundError and keeps the original exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}

/*
 * Appends to the processed class's static initializer, creating one if absent, a call reporting
 * the "jackson" version stats with the class's own class literal. The report therefore runs once,
 * when that class is initialized.
 */
package org.zeroturnaround.javarebel.integration.jackson;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class JsonFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage(VersionStats.class.getName());
    CtConstructor m = cc.makeClassInitializer();
    m.insertAfter("VersionStats.reportBundleVersion(\"jackson\", " + cc.getName() + ".class);");
  }

}

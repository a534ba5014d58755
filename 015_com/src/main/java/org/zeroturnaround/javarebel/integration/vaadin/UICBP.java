/*
 * Rewrites the UI class so that each leaf constructor ends by reporting a "vaadin" bundle version
 * for the instrumented class.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class UICBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz)
          throws Exception {
    classPool.importPackage((VersionStats.class).getName());

    // The class literal comes from clazz.getName(), so each instrumented class reports itself
    // rather than a fixed class.
    CBPs.process(classPool, clazz)
            // version detection
    .insertAfterLeafCtors("" +
                    "VersionStats.reportBundleVersion(\"vaadin\", " + clazz.getName() + ".class);");
  }
}

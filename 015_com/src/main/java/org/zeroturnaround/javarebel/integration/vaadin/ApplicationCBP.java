/*
 * Rewrites the loaded class so that each leaf constructor ends by reporting a "vaadin" bundle
 * version for that class.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class ApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz)
          throws Exception {
    // Registers VersionStats with the pool's compiler so the injected snippet can use its simple
    // name.
    classPool.importPackage((VersionStats.class).getName());

    // The class literal is built from clazz.getName(), so the report names the instrumented class
    // itself.
    CBPs.process(classPool, clazz)
            .insertAfterLeafCtors("" +
                    "VersionStats.reportBundleVersion(\"vaadin\", " + clazz.getName() + ".class);");
  }
}

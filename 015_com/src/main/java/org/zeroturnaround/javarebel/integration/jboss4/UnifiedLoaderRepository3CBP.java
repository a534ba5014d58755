/*
 * Replaces the body of the processed class's getPackageClassLoaders method so that, whatever
 * package is asked for, it returns the class's own classLoaders field.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnifiedLoaderRepository3CBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
    cp.importPackage("java.util");

    CtMethod ctMethod = ct.getDeclaredMethod("getPackageClassLoaders");
    ctMethod.setBody(
      "{return classLoaders;}"
    );
  }
}

/*
 * Instruments the applicationWebConfig method with TransparentResourceExprEditor, but only when
 * the class pool can resolve GeronimoStandardContext; otherwise the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.TransparentResourceExprEditor;

/**
 * Adds transparent resource setup.
 */
public class GeronimoContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws Exception {
    if (classPool.getOrNull("org.apache.geronimo.tomcat.GeronimoStandardContext") == null) {
      // skip when GeronimoStandardContext is not available
      return;
    }
    // Lets source inserted by the editor name org.zeroturnaround.javarebel types without the
    // package.
    classPool.importPackage("org.zeroturnaround.javarebel");
    // A missing applicationWebConfig throws NotFoundException, which is not caught here and leaves
    // process with that exception.
    CtMethod applicationConfig = ctClass.getDeclaredMethod("applicationWebConfig");
    applicationConfig.instrument(new TransparentResourceExprEditor());
  }
}

package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationsBetaHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    try {
      // getDeclaredMethod throws when the class declares no such method, and the catch below then
      // leaves the class unchanged.
      CtMethod method = ctClass.getDeclaredMethod("getLibertyBeta");
      // The new body ignores the original logic, so every call returns false.
      method.setBody("return false;");
    }
    catch (Exception e) {
      // nothing to do, as we just don't want to enable the Liberty Beta annotations usage
    }
  }

}

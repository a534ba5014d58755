package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This processor instruments {@code computeSystemClassPath()} so that jrebel.jar is not added
 * to the computed system class path.
 */
public class SystemClassPathProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Every add call inside computeSystemClassPath goes through ClassPathAddEditor; the class must
    // declare that method.
    CtMethod addSourceMethod = ctClass.getDeclaredMethod("computeSystemClassPath");
    addSourceMethod.instrument(new ClassPathAddEditor(this));
  }
}

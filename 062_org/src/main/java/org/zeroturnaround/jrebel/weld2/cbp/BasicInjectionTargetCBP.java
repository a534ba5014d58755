package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Drops the final modifier of the injection target's injector and injection points, so that a reload
 * can give it those of the new class version.
 */
public class BasicInjectionTargetCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.removeFinalModifer(ctClass, "injector");
    JavassistUtil.removeFinalModifer(ctClass, "injectionPoints");
    JavassistUtil.removeFinalModifer(ctClass, "type");
  }
}

package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Integrates Jacoco by processing only its agent PreMain class and registering the transformer added in premain
 * as a JRebel integration processor instead.
 */
public class JacocoPremainProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    // Names are slash form; e.g. org/jacoco/agent/rt/x/PreMain matches. The name check runs first,
    // so every other class skips the Javassist step.
    if (classname.startsWith("org/jacoco/agent/rt/") && classname.endsWith("/PreMain")) {
      return super.process(cl, classname, bytecode);
    }
    return bytecode;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod addSourceMethod = ctClass.getDeclaredMethod("premain");
    addSourceMethod.instrument(new JacocoTransformerEditor(this));
  }
}

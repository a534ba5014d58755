/*
 * Instruments the processed class's premain with JbossAopTransformerEditor, so its addTransformer
 * calls register the transformer with JRebel under the id "jbossaop" instead of adding it to the
 * JVM.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AopPremainProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected source name IntegrationFactory unqualified.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod addSourceMethod = ctClass.getDeclaredMethod("premain");
    addSourceMethod.instrument(new JbossAopTransformerEditor(this));
  }
}

/*
 * Instruments the processed class's premain with AddTransformerCallEditor. Each addTransformer
 * call then registers its transformer with JRebel and passes a FilteringTransformer wrapper to the
 * original call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PremainAddTransformerProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected source name IntegrationFactory unqualified.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod addSourceMethod = ctClass.getDeclaredMethod("premain");
    addSourceMethod.instrument(new AddTransformerCallEditor(this));
  }
}

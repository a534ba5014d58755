/*
 * Instruments the processed class's registerTransformer method with RegisterTransformerCallEditor,
 * which redirects its addTransformer calls to JRebel.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RegisterTransformerProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import comes before instrument because the injected source names IntegrationFactory
    // unqualified.
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("registerTransformer");
    m.instrument(new RegisterTransformerCallEditor(this));
  }
}

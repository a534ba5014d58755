/*
 * Imports org.zeroturnaround.javarebel into the class pool, then rewrites the addTransformer calls
 * inside registerTransformer with EclipseLinkTransformerEditor; the import has to come first
 * because the injected source names IntegrationFactory without a package.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EclipseLinkTransformerProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtMethod registerMethod = ctClass.getDeclaredMethod("registerTransformer");
    registerMethod.instrument(new EclipseLinkTransformerEditor(this));
  }

}

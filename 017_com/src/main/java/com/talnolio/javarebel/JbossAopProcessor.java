/*
 * Imports org.zeroturnaround.javarebel so that injected source can name IntegrationFactory, then
 * rewrites the addTransformer calls inside premain with JbossAopTransformerEditor; a missing
 * premain makes getDeclaredMethod throw NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JbossAopProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtMethod registerMethod = ctClass.getDeclaredMethod("premain");
    registerMethod.instrument(new JbossAopTransformerEditor(this));
  }

}

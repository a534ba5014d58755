/*
 * Instruments the premain method of the processed class with a JBossAopCallEditor, so that its
 * addTransformer calls register with IntegrationFactory.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Redirects the transformer registered in premain to the
 * integration processors of IntegrationFactory.
 */
public class JBossAopProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Lets the editor's replacement code name IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("premain").instrument(new JBossAopCallEditor(this));
  }
  
}

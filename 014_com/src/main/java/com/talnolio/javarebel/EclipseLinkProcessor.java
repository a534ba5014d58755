/*
 * Instruments registerTransformer of the processed class with an EclipseLinkCallEditor, so that
 * its addTransformer calls hand the transformer to IntegrationFactory.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Redirects the transformer registered in registerTransformer to the
 * integration processors of IntegrationFactory.
 */
public class EclipseLinkProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // This import must come before instrument, because the editor's replacement code names
    // IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("registerTransformer").instrument(new EclipseLinkCallEditor(this));
  }
  
}

/*
 * Guards the filter's declared init so that only the first call on each instance runs its body.
 */
package org.zeroturnaround.javarebel.integration.javacas;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the filter's init run only once.
 */
public class Cas20ProxyReceivingTicketValidationFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    
    // add field
    cc.addField(CtField.make("private boolean jrInitialized = false;", cc));
    
    // modify method
    CtMethod method = cc.getDeclaredMethod("init");
    // The flag is set before the original body runs, so a later init on the same instance returns
    // at once even if the first one threw. A class without a declared init makes getDeclaredMethod
    // throw out of process.
    method.insertBefore(
      "if (jrInitialized)" +
      "  return;" +
      "jrInitialized = true;"
    );
  }
  
}

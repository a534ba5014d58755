/*
 * Makes the processed class implement JrInjectionPoint and leaves everything else unchanged.
 */
package org.zeroturnaround.javarebel.integration.enterprise;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JrInjectionPointCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is only declared; any methods it requires must already exist on the class.
    ctClass.addInterface(classPool.get(JrInjectionPoint.class.getName()));
  }
}

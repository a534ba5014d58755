/*
 * Appends to the patched class's static initializer a static call to
 * IBMVMDeepCopierReloader.register with the class's classPairInfoForUnsafeMap, written in
 * javassist's Class#method notation. The class must have a static initializer, since
 * getClassInitializer returns null otherwise.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.ibm.IBMVMDeepCopierReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IbmDeepCopierProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    CtConstructor init = ctClass.getClassInitializer();
    init.insertAfter(IBMVMDeepCopierReloader.class.getName() + "#register(classPairInfoForUnsafeMap);");
  }
}

/*
 * Bytecode processor that appends a call to the processed class's static initializer. The call
 * registers the class's classPairInfoForUnsafeMap with IBMVMDeepCopierReloader.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.ibm.IBMVMDeepCopierReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers classPairInfoForUnsafeMap with IBMVMDeepCopierReloader after static initialization.
 */
public class IbmDeepCopierProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // Javassist's getClassInitializer returns null when the class has no static initializer.
    CtConstructor classInitializer = cc.getClassInitializer();
    // insertAfter runs after the initializer body, so classPairInfoForUnsafeMap is already
    // assigned. In Javassist source, # marks a static member call.
    classInitializer.insertAfter(IBMVMDeepCopierReloader.class.getName() + "#register(classPairInfoForUnsafeMap);");
  }

}

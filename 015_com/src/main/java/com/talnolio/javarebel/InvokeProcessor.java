/*
 * Only invoke is instrumented, and BusinessObjectEditor rewrites the getBusinessObject calls
 * inside it. A class without invoke makes getDeclaredMethod throw NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes invoke use the current instance of the business object.
 */
public class InvokeProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod m = cc.getDeclaredMethod("invoke");
    m.instrument(new BusinessObjectEditor(this));
  }
}

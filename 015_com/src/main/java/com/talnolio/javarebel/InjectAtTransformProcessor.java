/*
 * Empties the body of setInjectAtTransform so calls to it do nothing; classes without that method
 * are left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectAtTransformProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    try {
      CtMethod method = cc.getDeclaredMethod("setInjectAtTransform");
      // With overloads, only the method Javassist returns first is emptied; the others keep their
      // code.
      method.setBody("{}");
    } catch (NotFoundException e) {
    } // method is optional
  }
}

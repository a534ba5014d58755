package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops the final modifier from the class and its declared methods, so that the class can be
 * proxied (subclassed, with its methods overridden).
 */
public class UnfinalCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.setModifiers(ctClass.getModifiers() & ~Modifier.FINAL);
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      methods[i].setModifiers(methods[i].getModifiers() & ~Modifier.FINAL);
    }
  }
}

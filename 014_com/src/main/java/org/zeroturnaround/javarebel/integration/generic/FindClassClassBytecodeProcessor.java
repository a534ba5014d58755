/*
 * Runs the StandardClassLoaderCBP processing first, then appends to each constructor that calls a
 * superclass constructor code that registers the new loader with IntegrationFactory. Constructors
 * that delegate to this(...) are skipped, so a single construction registers the loader once,
 * after the object is built.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;

/**
 * Extends {@link StandardClassLoaderCBP} by registering the class loader
 * in every constructor that calls a super constructor.
 */
public class FindClassClassBytecodeProcessor extends StandardClassLoaderCBP{
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    super.process(cp, cl, ct);

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    patchConstructors(ct);
  }

  private void patchConstructors(CtClass ct) throws CannotCompileException {
    CtConstructor[] ctConsts = ct.getDeclaredConstructors();
    for (int j = 0; j < ctConsts.length; j++) {
      if (ctConsts[j].callsSuper()) {
         // Without the finally flag, the registration runs only when the constructor returns
         // normally.
         ctConsts[j].insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      }
    }
  }
}

/*
 * Patches a class loader class so that the calls inside its findClass method are instrumented by a
 * PreprocessMonitorEditor built around this processor. Before instrumenting, it builds an
 * interface with one abstract preprocess(String, byte[]) method in the class pool, so that code
 * referring to that interface type can be compiled against the pool. A class that declares no
 * findClass is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BytecodePreprocessorProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let source strings compiled into the patched class name types from these
    // packages without full qualification. They must be registered before any instrumentation
    // compiles such source.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.talnolio.javarebel.runtime");
    addPreprocessorHooks(cp, ctClass);
  }

  private void addPreprocessorHooks(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // Define the BytecodePreprocessor interface in the pool.
      CtClass apieCtInterface = cp.makeInterface("com.sun.appserv.BytecodePreprocessor");
      CtMethod preprocMethod = CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", apieCtInterface);
      apieCtInterface.addMethod(preprocMethod);
      // Hook the preprocess calls inside findClass.
      CtMethod findClass = ctClass.getDeclaredMethod("findClass");
      findClass.instrument(new PreprocessMonitorEditor(this));
    } catch (NotFoundException e) {
      // No findClass declared, nothing to patch.
    }
  }
}

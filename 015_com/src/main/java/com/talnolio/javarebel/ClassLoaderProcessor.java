/*
 * Instruments a class loader class so loadClass first calls ClassTransformHooks.ensureInitialized
 * with the loader. Calls to doPreProcess inside an optional defineClass are wrapped by
 * PreProcessEditor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");

    instrumentDefineClass(cc);

    StringBuilder buf = new StringBuilder();
    buf.append("").append(ClassTransformHooks.class.getName()).append(".ensureInitialized(this);").append("");

    // Unlike defineClass, a missing loadClass throws NotFoundException and fails the whole process
    // call. With overloads, only the first one Javassist finds is changed.
    CtMethod m = cc.getDeclaredMethod("loadClass");
    m.insertBefore(buf.toString());
  }

  private void instrumentDefineClass(CtClass cc) throws CannotCompileException {
    try {
      CtMethod dcm = cc.getDeclaredMethod("defineClass");
      dcm.instrument(new PreProcessEditor(this));
    } catch (NotFoundException e) {
    } // defineClass is optional
  }
}

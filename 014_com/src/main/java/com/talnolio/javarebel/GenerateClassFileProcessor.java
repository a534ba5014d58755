/*
 * Rewrites a class that declares generateClassFile so that every getMethods call inside that
 * method passes its result through ProxyClassReloader#sortMethods. GetMethodsEditor does the
 * per-call rewrite. A class without such a method is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Sorts the methods used when generating proxy class files.*/
public class GenerateClassFileProcessor extends JavassistClassBytecodeProcessor {

  public GenerateClassFileProcessor() {
  }

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {

    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("generateClassFile");
    } catch (NotFoundException e) {
      return;
    }

    m.instrument(new GetMethodsEditor(this));
  }
}

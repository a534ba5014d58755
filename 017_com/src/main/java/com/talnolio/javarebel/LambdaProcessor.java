/*
 * Imports org.zeroturnaround.javarebel and java.lang.reflect for the injected source, rewrites
 * lambdaClassName writes in every declared constructor, then rewrites defineAnonymousClass inside
 * spinInnerClass. A missing spinInnerClass throws NotFoundException after the constructors are
 * already edited.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Processor for Lambda expressions.
 */
public class LambdaProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.lang.reflect");

    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.instrument(new LambdaFieldEditor(this));
    }
    CtMethod ctMethod = ctClass.getDeclaredMethod("spinInnerClass");
    ctMethod.instrument(new LambdaDefineEditor(this));
  }

}

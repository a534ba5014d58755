/*
 * Applies LambdaClassNameEditor to every declared constructor of the processed class, so only
 * lambdaClassName writes inside constructors are rewritten and other methods stay untouched.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LambdaNameFixProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ctConstructor : constructors) {
      ctConstructor.instrument(new LambdaClassNameEditor());
    }
  }

}

/*
 * Inserts code at the start of outputClassFields that replaces its first argument with
 * FieldStateHelper.forceStateMigrate(argument, true). Everything later in the method then works on
 * the returned object instead of the caller's value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IiopOutputStreamProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("outputClassFields");
    String className = FieldStateHelper.class.getName();
    String code = "$1 = " + className + ".forceStateMigrate($1, true);";

    method.insertBefore(code);
  }
}

/*
 * Inserts code at the start of doCopy that replaces its second argument with
 * FieldStateHelper.forceStateMigrate(argument, true). The original body then sees only the
 * returned object, never the value the caller passed in.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassCopierProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("doCopy");
    String className = FieldStateHelper.class.getName();
    String code = "$2 = " + className + ".forceStateMigrate($2, true);";

    method.insertBefore(code);
  }
}

/*
 * Rewrites outputClassFields so that, before the body runs, its first argument is replaced by
 * FieldStateHelper.forceStateMigrate of that argument with true.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OutputClassFieldsProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // If the class declares no outputClassFields, the lookup throws NotFoundException out of
    // process.
    clazz.getDeclaredMethod("outputClassFields").insertBefore("$1 = "+FieldStateHelper.class.getName()+".forceStateMigrate($1, true);");
  }

}

/*
 * Inserts a statement at the start of outputClassFields that replaces its first argument with
 * StateTransferUtil.forceStateMigrate(arg, true), so the original body works on the returned
 * object.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OutputClassFieldsInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("outputClassFields")
      .insertBefore("$1 = " + StateTransferUtil.class.getName() + ".forceStateMigrate($1, true);");
  }

}

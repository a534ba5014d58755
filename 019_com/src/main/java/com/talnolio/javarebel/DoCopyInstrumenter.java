/*
 * Inserts a statement at the start of doCopy that replaces its second argument with
 * StateTransferUtil.forceStateMigrate(arg, true). getDeclaredMethod throws if the class declares
 * no doCopy.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DoCopyInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("doCopy")
      .insertBefore("$2 = " + StateTransferUtil.class.getName() + ".forceStateMigrate($2, true);");
  }

}

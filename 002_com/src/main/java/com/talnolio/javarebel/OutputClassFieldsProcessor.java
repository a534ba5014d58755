/*
 * Bytecode processor that adds, at the start of outputClassFields, a statement that replaces the
 * first argument with FieldStateAccess.forceStateMigrate(..., true) before the original body runs.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Modifies outputClassFields and forces state migration before method call.
 */
public class OutputClassFieldsProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod outputClassFields = cc.getDeclaredMethod("outputClassFields");
    // The result is assigned to $1 without a cast, so it must fit the parameter's type. A missing
    // method throws NotFoundException out of process.
    outputClassFields.insertBefore(
        "$1 = " + FieldStateAccess.class.getName() + ".forceStateMigrate($1, true);"
    );
  }
}

/*
 * Inserts an assignment at the start of outputClassFields that replaces the first argument with
 * FieldStateHelper.forceStateMigrate of it, so the rest of the method works on the migrated
 * object.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import com.talnolio.jrebelbase.facade.FieldStateHelper;

/**
 * <p>
 * Forces state migration of the first argument of <code>outputClassFields</code>.
 * </p>
 * 
 *
 */
public class OutputClassFieldsMigrator extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod method = cc.getDeclaredMethod("outputClassFields");
    // The lookup is by name only, so only one overload is patched.
    method.insertBefore("$1 = " + FieldStateHelper.class.getName() + ".forceStateMigrate($1, true);");
  }

}

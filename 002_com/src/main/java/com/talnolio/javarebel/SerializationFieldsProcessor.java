/*
 * Inserts a call at the start of the class's writeFields and readFields that replaces their second
 * parameter with FieldStateAccess.forceStateMigrate(value, true).
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SerializationFieldsProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public SerializationFieldsProcessor() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    ct.getDeclaredMethod("writeFields").insertBefore("$2 = " + FieldStateAccess.class.getName() + ".forceStateMigrate($2, true);");
    // Both methods must exist. A missing readFields makes getDeclaredMethod throw
    // NotFoundException after writeFields has already been patched.
    ct.getDeclaredMethod("readFields").insertBefore("$2 = " + FieldStateAccess.class.getName() + ".forceStateMigrate($2, true);");
  }
}

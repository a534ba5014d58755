/*
 * Bytecode processor that adds, at the start of createSerializable, an assignment that replaces
 * the first argument with VersionFacade.getCurrentClass of it, so the rest of the body sees the
 * returned class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces the class argument of createSerializable with its current version.
 */
public class CreateSerializableProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // A missing createSerializable makes getDeclaredMethod throw NotFoundException out of process.
    CtMethod createSerializable = cc.getDeclaredMethod("createSerializable");
    createSerializable.insertBefore("$1 = " + VersionFacade.class.getName() + ".getCurrentClass($1);");
  }
}

/*
 * Bytecode processor that adds, at the start of simpleReadObject, an assignment that replaces its
 * first argument with VersionFacade.getCurrentClass of it, so the original body works on the
 * returned class.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces the class argument of simpleReadObject with its current version.
 */
public class SimpleReadObjectProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // A missing simpleReadObject makes getDeclaredMethod throw NotFoundException out of process.
    CtMethod simpleReadObject = cc.getDeclaredMethod("simpleReadObject");
    simpleReadObject.insertBefore("$1 = " + VersionFacade.class.getName() + ".getCurrentClass($1);");
  }
}

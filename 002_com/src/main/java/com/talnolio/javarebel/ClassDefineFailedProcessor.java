/*
 * Bytecode processor that puts a guard at the start of classDefineFailed. The method returns early
 * when ClassInitSupport accepts the failure, given the method's first two arguments and the class
 * loader of its third.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ClassInitSupport;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skips classDefineFailed when ClassInitSupport reports the failed definition as OK.
 */
public class ClassDefineFailedProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    try {
      // When cc has no classDefineFailed, getDeclaredMethod throws NotFoundException, and the
      // class is left unchanged.
      cc.getDeclaredMethod("classDefineFailed").insertBefore(
          "if (" + ClassInitSupport.class.getName() + ".isCheckClassDefinedFailedOK($1, $2, $3.getClassLoader()))" +
              "  return;"
      );
    } catch (NotFoundException e) {
      // ignore
    }
  }
}

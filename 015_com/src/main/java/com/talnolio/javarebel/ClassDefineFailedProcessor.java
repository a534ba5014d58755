/*
 * Adds a guard at the start of classDefineFailed: when ClassDefineChecker accepts the first two
 * arguments and the class loader of the third, the method returns at once and its own body is
 * skipped. Classes without that method are left unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ClassDefineChecker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassDefineFailedProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod findClass = ctClass.getDeclaredMethod("classDefineFailed");
      // The bare return compiles only in a void method, and $3.getClassLoader() requires the third
      // parameter to have such a method.
      findClass.insertBefore("if (" + ClassDefineChecker.class.getName() + ".isCheckClassDefinedFailedOK($1, $2, $3.getClassLoader()))" +
          "  return;");
    } catch (NotFoundException e) {
      // No classDefineFailed declared, nothing to patch.
    }
  }
}

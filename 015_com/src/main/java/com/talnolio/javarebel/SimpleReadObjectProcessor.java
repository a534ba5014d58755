/*
 * Before simpleReadObject runs, replaces its first argument with
 * CurrentClassLookup.getCurrentClass of that argument, so the body sees the looked-up value. If
 * the method is not declared, process throws.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.CurrentClassLookup;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleReadObjectProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("simpleReadObject");
    m.insertBefore("$1 = " + CurrentClassLookup.class.getName() + ".getCurrentClass($1);");
  }
}

/*
 * Rewrites simpleReadObject so that, before the body runs, its first argument is replaced by
 * VersionResolver.getCurrentClass of that argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SimpleReadObjectProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // If the class declares no simpleReadObject, the lookup throws NotFoundException out of
    // process.
    clazz.getDeclaredMethod("simpleReadObject").insertBefore("$1 = "+VersionResolver.class.getName()+".getCurrentClass($1);");
  }

}

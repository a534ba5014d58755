/*
 * Replaces the body of getSystemClassLoader in the patched class so it returns null. A missing
 * method makes getDeclaredMethod throw out of process.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WatchdogConfigCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {

    CtMethod init = clazz.getDeclaredMethod("getSystemClassLoader");
    init.setBody("return null;");
  }
}

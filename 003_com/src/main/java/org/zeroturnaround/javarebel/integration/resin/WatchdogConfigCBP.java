/*
 * Rewrites a loaded class so that, if it declares getSystemClassLoader itself, that method returns
 * null. Inherited methods are not touched, and a class without the method passes through unchanged
 * because NotFoundException is ignored.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes getSystemClassLoader() return null when the method is present.
 */
public class WatchdogConfigCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getSystemClassLoader");
      m.setBody("return null;");
    } catch (NotFoundException e) {
      // ignore
    }
  }

}

/*
 * When the processed class declares getSystemClassLoader, replaces that method's whole body with
 * return null; otherwise the class is left untouched.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WatchdogConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod getSystemClassLoaderMth = ctClass.getDeclaredMethod("getSystemClassLoader");

      // setBody discards the original code, so every caller of this method receives null.
      getSystemClassLoaderMth.setBody("return null;");
    } catch (NotFoundException e) {
      // no need to handle: this class does not contain the method.
    }
  }

}

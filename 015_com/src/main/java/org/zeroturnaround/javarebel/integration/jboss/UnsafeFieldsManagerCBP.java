/*
 * Replaces the whole body of the class's isSupported method so that it always returns false,
 * whatever the original checks were. No other member of the class is changed.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnsafeFieldsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod method = cc.getDeclaredMethod("isSupported");
    method.setBody("{" +
        "  return false;" +
        "}");
  }

}

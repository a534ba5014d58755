/*
 * Rewrites findMethod, if the class declares it, so that it first asks the reloader to check and
 * reload the class of its first argument; a null first argument skips the check.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReflectionUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    try {
      // getDeclaredMethod throws NotFoundException when no such method exists, and the empty catch
      // then leaves the class unchanged.
      CtMethod ctMethod = ctClass.getDeclaredMethod("findMethod");
      ctMethod.insertBefore("if ($1 != null) {" +
          "  ReloaderFactory.getInstance().checkAndReload($1.getClass());" +
          "}");
    } catch (NotFoundException e) {}
  }
    
}

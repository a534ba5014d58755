/*
 * Replaces the whole body of getProtectionDomain, discarding its original logic; if the class
 * lacks that method, NotFoundException propagates out of process.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getProtectionDomain() return null.
 * 
 */
public class VFSClassLoaderPolicyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("getProtectionDomain");
    method.setBody("{" +
                   "  return null;" + "}");
  }
}

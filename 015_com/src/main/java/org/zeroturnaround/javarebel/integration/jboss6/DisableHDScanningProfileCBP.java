/*
 * Rewrites the processed class so that its declared isModified method returns false on every call,
 * whatever its original body checked.
 */
package org.zeroturnaround.javarebel.integration.jboss6;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DisableHDScanningProfileCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader tccl, CtClass ctClass) throws Exception {
    CtMethod ctMethod = ctClass.getDeclaredMethod("isModified");
    // setBody discards the whole original body; if the class declares no isModified,
    // getDeclaredMethod throws NotFoundException, which propagates out of process.
    ctMethod.setBody("return false;");
  }

}

/*
 * Rewrites the body of the class's declared isModified method so that it returns false on every
 * call, whatever state the profile holds.
 */
package org.zeroturnaround.javarebel.integration.jboss6;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DisableHDScanningProfileCBP extends JavassistClassBytecodeProcessor {
  
  // never report the profile as modified, which disables hot deployment scanning
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod m = cc.getDeclaredMethod("isModified");
    m.setBody("return false;");
  }
}

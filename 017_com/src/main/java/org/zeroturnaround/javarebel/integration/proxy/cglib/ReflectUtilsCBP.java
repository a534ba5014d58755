/*
 * Rewrites the processed class so that a declared PROTECTION_DOMAIN field becomes public, letting
 * outside code read it; classes without that field are returned from process unchanged.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * We need this class to get access to the PROTECTION_DOMAIN constant.
 */
public class ReflectUtilsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets source compiled into this class later use ProtectionDomain by its simple
    // name.
    cp.importPackage("java.security.ProtectionDomain");
    if (!JavassistUtil.hasDeclaredField(ctClass, "PROTECTION_DOMAIN"))
      return;
    JavassistUtil.makeFieldPublic(ctClass, "PROTECTION_DOMAIN");
  }

}

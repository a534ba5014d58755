/*
 * Bytecode processor that imports ProtectionDomain for compiled snippets and widens access to one
 * field; classes lacking that field pass through unchanged.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the PROTECTION_DOMAIN field public when it is present.
 */
public class ReflectUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.security.ProtectionDomain");

    // The presence check keeps makeFieldPublic from being asked for a field that this class
    // version does not declare.
    if (JavassistUtil.hasDeclaredField(cc,"PROTECTION_DOMAIN")) {
      JavassistUtil.makeFieldPublic(cc,"PROTECTION_DOMAIN");
    }
  }
}

/*
 * Returns null for every class; SpringLoadedDisabler puts an instance into the Spring Loaded
 * agent's transformer field.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/** 
 * Transformer that leaves every class unchanged.
 */
class NoOpTransformer implements ClassFileTransformer {
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
      byte[] classfileBuffer) throws IllegalClassFormatException {
    // Null tells the instrumentation API that the class bytes are not transformed.
    return null;
  }
}

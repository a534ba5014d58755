package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Installed in place of the Spring Loaded transformer; returning null leaves every class
 * unchanged.
 */
final class NoOpClassTransformer implements ClassFileTransformer {
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer)
  throws IllegalClassFormatException {
    // If the transformer returns null, the input byte array should be used as the "new" bytes.
    return null;
  }
}

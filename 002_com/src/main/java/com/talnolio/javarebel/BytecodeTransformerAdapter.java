package com.talnolio.javarebel;

import java.lang.Module;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * ClassFileTransformer of the bootstrap-building run: hands each class to the static entry points
 * of JRebelClassFileTransformer (redefined classes with their Class object).
 */
public class BytecodeTransformerAdapter implements ClassFileTransformer {

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes) {
    return transform(null, loader, className, clazz, pd, bytes);
  }

  @Override
  public byte[] transform(Module module, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes) {
    if (clazz != null) {
      return JRebelClassFileTransformer.transform(clazz, bytes);
    }
    return JRebelClassFileTransformer.transform(module, loader, className, bytes);
  }
}

/*
 * Opens the module of each class the JVM passes to this transformer, using the Instrumentation
 * given to the constructor. It always returns null, so the class bytes are never changed.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ModuleOpener;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Hands the module of each transformed class to {@link ModuleOpener}; never changes the class bytes.
 */
public class ModuleOpeningTransformer implements ClassFileTransformer {

  private Instrumentation instrumentation;

  public ModuleOpeningTransformer(Instrumentation inst) {
    instrumentation = inst;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // The pre-module callback forwards a null module to openModule.
    return transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
  }

  public byte[] transform(java.lang.Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {

    ModuleOpener.openModule(instrumentation, module);
    return null;
  }
}

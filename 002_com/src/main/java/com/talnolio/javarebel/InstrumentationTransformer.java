/*
 * ClassFileTransformer that never changes bytes: for each class offered, it opens the class's
 * module through the stored Instrumentation and returns null, which the instrumentation API treats
 * as no transformation. The overload without a module passes null as the module.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.jrebelbase.ModuleOpener;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class InstrumentationTransformer
  implements ClassFileTransformer
{
  private Instrumentation instrumentation;
  
  public InstrumentationTransformer(Instrumentation instrumentation)
  {
    this.instrumentation = instrumentation;
  }
  
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes)
  {
    return transform(null, loader, className, clazz, pd, bytes);
  }
  
  public byte[] transform(Module module, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes)
  {
    ModuleOpener.openModule(instrumentation, module);
    return null;
  }
}

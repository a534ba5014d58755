package com.talnolio.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;

/**
 * Redefines classes in place through the agent's Instrumentation.
 */
public class InstrumentationClassRedefiner extends ClassRedefiner {

  private final Instrumentation instrumentation;

  public InstrumentationClassRedefiner(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  protected void doRedefine(Class clazz, byte[] bytecode) {
    try {
      doRedefineChecked(clazz, bytecode);
    } catch (Exception e) {
      throw RebelJarUtil.rethrow(e);
    }
  }

  protected void doRedefineChecked(Class clazz, byte[] bytecode) throws Exception {
    instrumentation.redefineClasses(new ClassDefinition[] { new ClassDefinition(clazz, bytecode) });
  }
}

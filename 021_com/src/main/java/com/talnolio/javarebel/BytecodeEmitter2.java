package com.talnolio.javarebel;

/**
 * Callback that emits bytecode through a method writer.
 */
public abstract interface BytecodeEmitter2
{
  /**
   * Instructions are written straight into insn; nothing else is returned.
   */
  public abstract void emit(MethodVisitor insn);
}

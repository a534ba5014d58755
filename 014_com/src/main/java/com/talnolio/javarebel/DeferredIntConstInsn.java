/*
 * Holds one int and, on emit, pushes it onto the given visitor through BytecodeRewriter.pushInt.
 */
package com.talnolio.javarebel;

public class DeferredIntConstInsn implements DeferredInsn {

  private final int value;

  public DeferredIntConstInsn(int value) {
    this.value = value;
  }

  @Override
  public void emit(MethodVisitor mw) {
    BytecodeRewriter.pushInt(mw, value);
  }

}

/*
 * Keeps one operand-less opcode and writes it later through visitInsn.
 */
package com.talnolio.javarebel;

public class DeferredPushInsn implements DeferredInsn {

  private int value;

  public DeferredPushInsn(int value) {
    this.value = value;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitInsn(value);
  }

}

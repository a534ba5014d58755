/*
 * Keeps an opcode and its int operand, such as BIPUSH with a small value, and replays them through
 * visitIntInsn.
 */
package com.talnolio.javarebel;

public class DeferredTwoIntInsn implements DeferredInsn {

  private int first;
  private int second;

  public DeferredTwoIntInsn(int first, int second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitIntInsn(first, second);
  }

}

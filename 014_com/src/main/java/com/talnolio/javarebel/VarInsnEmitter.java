/*
 * Holds one variable instruction, its opcode and slot, and writes it to whatever MethodVisitor
 * emit is given, once per call.
 */
package com.talnolio.javarebel;

public class VarInsnEmitter implements DeferredInsn {
  private int opcode;

  private int varIndex;

  public VarInsnEmitter(int opcode, int varIndex) {
    this.opcode = opcode;
    this.varIndex = varIndex;
  }

  @Override
  public void emit(MethodVisitor mv) {
    mv.visitVarInsn(opcode, varIndex);
  }
}

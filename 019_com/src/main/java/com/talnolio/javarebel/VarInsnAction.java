/*
 * Stores a local-variable instruction's opcode and index and replays it into any MethodVisitor
 * passed to emit.
 */
package com.talnolio.javarebel;

public class VarInsnAction implements EmitOp {

  public VarInsnAction(int opcode, int var) {
    this.opcode = opcode;
    this.varIndex = var;
  }

  private int opcode;
  private int varIndex;

  public void emit(MethodVisitor mw) {
    mw.visitVarInsn(opcode, varIndex);
  }

}

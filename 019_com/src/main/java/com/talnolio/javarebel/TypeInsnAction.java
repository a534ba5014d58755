/*
 * Stores a type instruction's opcode and type and replays it into any MethodVisitor passed to
 * emit.
 */
package com.talnolio.javarebel;

public class TypeInsnAction implements EmitOp {

  public TypeInsnAction(int opcode, String type) {
    this.opcode = opcode;
    this.type = type;
  }

  private int opcode;
  private String type;

  public void emit(MethodVisitor mw) {
    mw.visitTypeInsn(opcode, type);
  }
}

/*
 * Keeps an opcode and a type's internal name, and replays them through visitTypeInsn, as for NEW
 * or CHECKCAST.
 */
package com.talnolio.javarebel;

public class DeferredTypeInsn implements DeferredInsn {

  private int opcode;
  private String type;

  public DeferredTypeInsn(int opcode, String type) {
    this.opcode = opcode;
    this.type = type;
  }

  @Override
  public void emit(MethodVisitor mw) {
    mw.visitTypeInsn(opcode, type);
  }

}

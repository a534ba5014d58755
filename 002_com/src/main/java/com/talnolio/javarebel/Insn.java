package com.talnolio.javarebel;

import java.util.Map;

/** An instruction without operand (NOP, ACONST_NULL, arithmetic, returns, MONITORENTER, ...). */
public class Insn extends Instruction {

  public Insn(int opcode) {
    super(opcode);
  }

  @Override
  public int getType() {
    return INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitInsn(opcode);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new Insn(opcode);
  }
}

package com.talnolio.javarebel;

import java.util.Map;

/** BIPUSH, SIPUSH or NEWARRAY with its int operand. */
public class IntInsn extends Instruction {

  public int operand;

  public IntInsn(int opcode, int operand) {
    super(opcode);
    this.operand = operand;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return INT_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitIntInsn(opcode, operand);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new IntInsn(opcode, operand);
  }
}

package com.talnolio.javarebel;

import java.util.Map;

/** A load, store or RET of local variable {@link #var}. */
public class VarInsn extends Instruction {

  public int var;

  public VarInsn(int opcode, int var) {
    super(opcode);
    this.var = var;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return VAR_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitVarInsn(opcode, var);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new VarInsn(opcode, var);
  }
}

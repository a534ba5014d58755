package com.talnolio.javarebel;

import java.util.Map;

/** IINC of local {@link #var} by {@link #incr}. */
public class IincInsn extends Instruction {

  public int var;
  public int incr;

  public IincInsn(int var, int incr) {
    super(Opcodes.IINC);
    this.var = var;
    this.incr = incr;
  }

  @Override
  public int getType() {
    return IINC_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitIincInsn(var, incr);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new IincInsn(var, incr);
  }
}

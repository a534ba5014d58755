package com.talnolio.javarebel;

import java.util.Map;

/** LDC of a constant (Integer, Float, Long, Double, String, TypeDescriptor, Handle, ...). */
public class LdcInsn extends Instruction {

  public Object cst;

  public LdcInsn(Object cst) {
    super(Opcodes.LDC);
    this.cst = cst;
  }

  @Override
  public int getType() {
    return LDC_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitLdcInsn(cst);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new LdcInsn(cst);
  }
}

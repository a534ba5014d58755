package com.talnolio.javarebel;

import java.util.Map;

/** NEW, ANEWARRAY, CHECKCAST or INSTANCEOF with the internal name of its type. */
public class TypeInsn extends Instruction {

  public String desc;

  public TypeInsn(int opcode, String desc) {
    super(opcode);
    this.desc = desc;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return TYPE_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitTypeInsn(opcode, desc);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new TypeInsn(opcode, desc);
  }
}

package com.talnolio.javarebel;

import java.util.Map;

/** A jump (IFEQ..JSR, IFNULL, IFNONNULL) to {@link #label}; a marker jump has another opcode. */
public class JumpInsn extends Instruction {

  public LabelInsn label;

  public JumpInsn(int opcode, LabelInsn label) {
    super(opcode);
    this.label = label;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return JUMP_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitJumpInsn(opcode, label.getLabel());
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new JumpInsn(opcode, clone(label, clonedLabels));
  }
}

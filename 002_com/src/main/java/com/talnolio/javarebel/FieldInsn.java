package com.talnolio.javarebel;

import java.util.Map;

/** GETSTATIC, PUTSTATIC, GETFIELD or PUTFIELD. */
public class FieldInsn extends Instruction {

  public String owner;
  public String name;
  public String desc;

  public FieldInsn(int opcode, String owner, String name, String desc) {
    super(opcode);
    this.owner = owner;
    this.name = name;
    this.desc = desc;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return FIELD_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new FieldInsn(opcode, owner, name, desc);
  }
}

package com.talnolio.javarebel;

import java.util.Map;

/** INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC or INVOKEINTERFACE. */
public class MethodInsn extends Instruction {

  public String owner;
  public String name;
  public String desc;
  public boolean itf;

  public MethodInsn(int opcode, String owner, String name, String desc) {
    this(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
  }

  public MethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super(opcode);
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.itf = itf;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return METHOD_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new MethodInsn(opcode, owner, name, desc, itf);
  }
}

package com.talnolio.javarebel;

import java.util.Map;

/** INVOKEDYNAMIC with its bootstrap method and arguments. */
public class InvokeDynamicInsn extends Instruction {

  public String name;
  public String desc;
  public Handle bsm;
  public Object[] bsmArgs;

  public InvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    super(Opcodes.INVOKEDYNAMIC);
    this.name = name;
    this.desc = desc;
    this.bsm = bsm;
    this.bsmArgs = bsmArgs;
  }

  @Override
  public int getType() {
    return INVOKE_DYNAMIC_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new InvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
}

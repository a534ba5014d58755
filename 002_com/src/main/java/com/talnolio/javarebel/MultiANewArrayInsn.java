package com.talnolio.javarebel;

import java.util.Map;

/** MULTIANEWARRAY of the array descriptor {@link #desc} with {@link #dims} dimensions. */
public class MultiANewArrayInsn extends Instruction {

  public String desc;
  public int dims;

  public MultiANewArrayInsn(String desc, int dims) {
    super(Opcodes.MULTIANEWARRAY);
    this.desc = desc;
    this.dims = dims;
  }

  @Override
  public int getType() {
    return MULTIANEWARRAY_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new MultiANewArrayInsn(desc, dims);
  }
}

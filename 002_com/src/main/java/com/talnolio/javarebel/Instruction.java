package com.talnolio.javarebel;

import java.util.List;
import java.util.Map;

/**
 * One node of the instruction list of a {@link CodeBlock}: an instruction, a label, a line number
 * or a frame. Kinds are told apart by {@link #getType()}; the nodes are linked in their list.
 */
public abstract class Instruction {

  public static final int INSN = 0;
  public static final int INT_INSN = 1;
  public static final int VAR_INSN = 2;
  public static final int TYPE_INSN = 3;
  public static final int FIELD_INSN = 4;
  public static final int METHOD_INSN = 5;
  public static final int INVOKE_DYNAMIC_INSN = 6;
  public static final int JUMP_INSN = 7;
  public static final int LABEL = 8;
  public static final int LDC_INSN = 9;
  public static final int IINC_INSN = 10;
  public static final int TABLESWITCH_INSN = 11;
  public static final int LOOKUPSWITCH_INSN = 12;
  public static final int MULTIANEWARRAY_INSN = 13;
  public static final int FRAME = 14;
  public static final int LINE = 15;

  protected int opcode;

  Instruction previousInsn;
  Instruction nextInsn;

  /** Position in the list while the list's index cache is valid; -1 otherwise. */
  int index;

  protected Instruction(int opcode) {
    this.opcode = opcode;
    this.index = -1;
  }

  public int getOpcode() {
    return opcode;
  }

  public abstract int getType();

  public Instruction getPrevious() {
    return previousInsn;
  }

  public Instruction getNext() {
    return nextInsn;
  }

  public abstract void accept(MethodVisitor mv);

  public abstract Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels);

  static LabelInsn clone(LabelInsn label, Map<LabelInsn, LabelInsn> clonedLabels) {
    return clonedLabels.get(label);
  }

  static LabelInsn[] clone(List<LabelInsn> labels, Map<LabelInsn, LabelInsn> clonedLabels) {
    LabelInsn[] clones = new LabelInsn[labels.size()];
    for (int i = 0; i < clones.length; i++) {
      clones[i] = clonedLabels.get(labels.get(i));
    }
    return clones;
  }
}

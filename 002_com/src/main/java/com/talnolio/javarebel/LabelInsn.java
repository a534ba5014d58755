package com.talnolio.javarebel;

import java.util.Map;

/** The place of a {@link Label} in an instruction list. */
public class LabelInsn extends Instruction {

  private Label value;

  public LabelInsn() {
    super(-1);
  }

  public LabelInsn(Label label) {
    super(-1);
    this.value = label;
  }

  @Override
  public int getType() {
    return LABEL;
  }

  /** The label of this node, made on first use when the node was created without one. */
  public Label getLabel() {
    if (value == null) {
      value = new Label();
    }
    return value;
  }

  @Override
  public void accept(MethodVisitor mv) {
    mv.visitLabel(getLabel());
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return clonedLabels.get(this);
  }

  /** Forgets the label, so the node gets a fresh one on next use. */
  public void resetLabel() {
    value = null;
  }
}

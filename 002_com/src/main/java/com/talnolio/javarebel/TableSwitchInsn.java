package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** TABLESWITCH over the keys min..max. */
public class TableSwitchInsn extends Instruction {

  public int min;
  public int max;
  public LabelInsn dflt;
  public List<LabelInsn> labels;

  public TableSwitchInsn(int min, int max, LabelInsn dflt, LabelInsn... labels) {
    super(Opcodes.TABLESWITCH);
    this.min = min;
    this.max = max;
    this.dflt = dflt;
    this.labels = new ArrayList<LabelInsn>(Arrays.asList(labels));
  }

  @Override
  public int getType() {
    return TABLESWITCH_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    Label[] targets = new Label[labels.size()];
    for (int i = 0; i < targets.length; i++) {
      targets[i] = labels.get(i).getLabel();
    }
    mv.visitTableSwitchInsn(min, max, dflt.getLabel(), targets);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new TableSwitchInsn(min, max, clone(dflt, clonedLabels), clone(labels, clonedLabels));
  }
}

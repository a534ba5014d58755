package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** LOOKUPSWITCH: key i jumps to label i. */
public class LookupSwitchInsn extends Instruction {

  public LabelInsn dflt;
  public List<Integer> keys;
  public List<LabelInsn> labels;

  public LookupSwitchInsn(LabelInsn dflt, int[] keys, LabelInsn[] labels) {
    super(Opcodes.LOOKUPSWITCH);
    this.dflt = dflt;
    this.keys = new ArrayList<Integer>(keys == null ? 0 : keys.length);
    if (keys != null) {
      for (int key : keys) {
        this.keys.add(key);
      }
    }
    this.labels = labels == null ? new ArrayList<LabelInsn>() : new ArrayList<LabelInsn>(Arrays.asList(labels));
  }

  @Override
  public int getType() {
    return LOOKUPSWITCH_INSN;
  }

  @Override
  public void accept(MethodVisitor mv) {
    int[] keyArray = new int[keys.size()];
    for (int i = 0; i < keyArray.length; i++) {
      keyArray[i] = keys.get(i);
    }
    Label[] targets = new Label[labels.size()];
    for (int i = 0; i < targets.length; i++) {
      targets[i] = labels.get(i).getLabel();
    }
    mv.visitLookupSwitchInsn(dflt.getLabel(), keyArray, targets);
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    LookupSwitchInsn clone = new LookupSwitchInsn(clone(dflt, clonedLabels), null, clone(labels, clonedLabels));
    clone.keys.addAll(keys);
    return clone;
  }
}

/*
 * Switch instruction node that keeps its keys as a boxed list and its targets as a label list,
 * paired by index so they can be edited. accept rebuilds plain arrays for visitLookupSwitchInsn.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.List;
import java.util.Map;

public class LookupSwitch extends InstructionNode {

    public Label defaultLabel;
    public List<Integer> keys;
    public List<Label> labels;

    /**
     * A null key or label array gives an empty list, and both lists are new, so later edits never
     * touch the caller's arrays.
     */
    public LookupSwitch(Label defaultLabel, int[] keys, Label[] labels) {
        super(171);
        this.defaultLabel = defaultLabel;
        this.keys = new ArrayList<>(keys == null ? 0 : keys.length);
        this.labels = new ArrayList<>(labels == null ? 0 : labels.length);
        if (keys != null) {
            for (int i = 0; i < keys.length; ++i) {
                this.keys.add(new Integer(keys[i]));
            }
        }
        if (labels != null) {
            this.labels.addAll(ClassCollections.asList(labels));
        }
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public void accept(MethodVisitor mv) {
        // Example: keys [1, 5] with labels [A, B] emit keys {1, 5} and targets {A.getLabel(),
        // B.getLabel()}.
        int[] keys = new int[this.keys.size()];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = this.keys.get(i).intValue();
        }
        Label[] labels = new Label[this.labels.size()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = this.labels.get(i).getLabel();
        }
        mv.visitLookupSwitchInsn(defaultLabel.getLabel(), keys, labels);
    }

    @Override
    public InstructionNode clone(Map<Label, Label> clonedLabels) {
        // Keys are passed as null and copied afterwards because they hold no labels; only the
        // labels go through cloneLabels.
        LookupSwitch ls = new LookupSwitch(cloneLabel(defaultLabel, clonedLabels), null, cloneLabels(labels, clonedLabels));
        ls.keys.addAll(this.keys);
        return ls;
    }
}

/*
 * Instruction node holding a slot and a label. accept emits both through visitIndexed, and clone
 * passes the label through cloneLabel with the shared clonedLabels map.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class IndexedInsn extends InstructionNode {

    public int slot;
    public Label operand;
    
    public IndexedInsn(int slot, Label tryCatch) {
        super(-1);
        this.slot = slot;
        this.operand = tryCatch;
    }
    
    @Override
    public int getType() {
        return 15;
    }

    @Override
    public void accept(MethodVisitor mv) {
        mv.visitIndexed(slot, operand.getLabel());
    }

    @Override
    public InstructionNode clone(Map<Label, Label> clonedLabels) {
        return new IndexedInsn(slot, cloneLabel(operand, clonedLabels));
    }
}

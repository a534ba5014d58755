package com.talnolio.javarebel;

import java.util.Map;

/**
 * This class represents a constant in a method code.
 * Contains the actual constant object.
 *
 * See {@link InstructionNode}
 */
public class ConstantNode extends InstructionNode {

    /**
     * clone passes this same value object to the copy rather than copying it.
     */
    public Object value;

    public ConstantNode(Object value) {
        super(18);
        this.value = value;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public void accept(MethodVisitor mv) {
        mv.visitLdcInsn(value);
    }

    @Override
    public InstructionNode clone(Map<Label, Label> clonedLabels) {
        return new ConstantNode(value);
    }
}

/*
 * Instruction node for a member instruction, holding opcode, owner, name and descriptor, and
 * emitting them with visitMember.
 */
package com.talnolio.javarebel;

import java.util.Map;

/**
 * This class represents a field or method invocation in a method code.
 *
 * See {@link InstructionNode}
 */
public class MemberInsn extends InstructionNode {
    
    public String owner;
    public String name;
    public String descriptor;

    public MemberInsn(int opcode, String owner, String name, String descriptor) {
        super(opcode);
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Changes what the next accept emits and what clone copies.
     */
    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void accept(MethodVisitor mv) {
        mv.visitMember(opcode, owner, name, descriptor);
    }

    /**
     * No labels are involved, so clonedLabels is unused and the copy shares the same strings.
     */
    @Override
    public InstructionNode clone(Map<Label, Label> clonedLabels) {
        return new MemberInsn(opcode, owner, name, descriptor);
    }
}

package com.talnolio.javarebel;

/**
 * Holds a buffer of instructions together with a target name and member.
 */
public class CodeBuffer {

    /**
     * Instructions are appended in call order.
     */
    private final InsnSequence buffer = new InsnSequence();
    private String name;
    private MethodInfo2 member;

    /**
     * Add an instruction to current code for this CodeBuffer
     */
    public void addInsn(InsnEntry insn) {
        buffer.add(insn);
    }

    /**
     * Return buffer for this CodeBuffer
     */
    public InsnSequence getBuffer() {
        return buffer;
    }

    /**
     * Reset (clear) this CodeBuffer.
     */
    void reset() {
        // Clears only the instructions; the name and member set by setTarget stay.
        buffer.clear();
    }

    public String getName() {
        return name;
    }

    public MethodInfo2 getMember() {
        return member;
    }

    public void setTarget(String name, MethodInfo2 member) {
        this.name = name;
        this.member = member;
    }

    /**
     * Returns the size of the CodeBuffer, I.E. number of instructions
     *
     * @return number of instructions in this buffer
     */
    public int size() {
        return buffer.size();
    }
}

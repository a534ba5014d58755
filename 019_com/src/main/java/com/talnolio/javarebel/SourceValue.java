/*
 * An analysis value that pairs a slot size with the set of instructions that may have produced it.
 * Equality compares both, and the hash uses only the set, which stays consistent because equal
 * values have equal sets.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class SourceValue implements Value {

    public final int size;
    public final Set<Instruction> insns;

    public SourceValue(final int size) {
        // A value with no producing instruction, such as a parameter or an initial local.
        this(size, (Set<Instruction>)InsnSet.empty());
    }

    public SourceValue(final int size, final Instruction insn) {
        this.size = size;
        // A value with exactly one source instruction.
        this.insns = new InsnSet<Instruction>(insn, null);
    }

    public SourceValue(final int size, final Set<Instruction> insns) {
        this.size = size;
        this.insns = insns;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(final Object value) {
        if (!(value instanceof SourceValue)) {
            return false;
        }
        SourceValue v = (SourceValue) value;
        return size == v.size && insns.equals(v.insns);
    }

    @Override
    public int hashCode() {
        return insns.hashCode();
    }
}

package com.talnolio.javarebel;

/**
 * Label represents a location in the bytecode.
 */
public final class BranchTarget {
    /** Flag set by the boolean constructor. */
    private final static int PRESET = 0x1;
    /** Flag for labels whose offset is known. */
    private final static int RESOLVED = 0x2;
    /**
     * Linked reference whose target stands in for this label, if any.
     */
    LabelRef owner;
    BranchTarget successor;
    BranchTarget forward;
    /**
     * Offset of this label.
     */
    int offset;
    OffsetTable frame;
    int maxOffset;
    int sourceOffset;
    int sizeHint;
    /** Markers: PRESET, RESOLVED */
    int flags;
    /** Number of used entries in fixups. */
    private int fixupCount;
    /** Pending fixups held as pairs of opcode offset and write position. */
    private int[] fixups;

    public BranchTarget() {
    }

    /**
     * Creates a label with the PRESET flag set.
     */
    BranchTarget(boolean preset) {
        this.flags = PRESET;
    }

    /**
     * Writes the distance from the opcode to this label. While the offset is still unknown, it
     * writes a -1 placeholder and records a fixup pointing at it.
     */
    final void emitOffset(ByteVector output, int opcodeOffset, boolean dwOffset) {
        if ((flags & RESOLVED) != 0) {
            if (dwOffset) {
                output.putInt(offset - opcodeOffset);
            } else {
                output.putShort(offset - opcodeOffset);
            }
        } else if (dwOffset) {
            // Stores -1 minus the opcode offset, so 32-bit entries stay negative even for an
            // opcode at 0. An opcode at 10 is stored as -11.
            addFixup((-1) - opcodeOffset, output.length);
            output.putInt(-1); // Will be replaced when label will be resolved.
        } else {
            addFixup(opcodeOffset, output.length);
            output.putShort(-1); // Will be replaced when label will be resolved.
        }
    }

    /**
     * Entries always come in pairs and the array grows by 6. An even count that passes the check
     * therefore always leaves room for both writes.
     */
    private void addFixup(int opcodeOffset, int emitOffset) {
        if (fixups == null) {
            fixups = new int[6];
        }

        if (fixupCount >= fixups.length) {
            int[] tmp = new int[fixups.length + 6];
            System.arraycopy(fixups, 0, tmp, 0, fixups.length);
            fixups = tmp;
        }

        fixups[fixupCount++] = opcodeOffset;
        fixups[fixupCount++] = emitOffset;
    }

    /**
     * Marks the label resolved at position and patches every placeholder. Returns true when any
     * 16-bit jump fell outside -32768..32767; that jump's opcode byte has been rewritten, and the
     * caller must generate the code again.
     */
    final boolean resolveFixups(int position, byte[] bytecode) {
        boolean revert = false;
        flags |= RESOLVED;
        offset = position;
        for (int x = 0; x < fixupCount;) {
            int opcodeOffset = fixups[x++];
            int dstOffset = fixups[x++];
            if (opcodeOffset >= 0) {
                int relativeOffset;
                if ((relativeOffset = position - opcodeOffset) < Short.MIN_VALUE ||
                        relativeOffset > Short.MAX_VALUE) {
                    // The jump does not fit in 16 bits: rewrite the opcode
                    // in front of it and report that the code must be redone.
                    int opcode;
                    // The opcode byte sits just before the two offset bytes written by emitOffset.
                    if ((opcode = bytecode[dstOffset - 1] & 0xFF) <= 168) {
                        bytecode[dstOffset - 1] = (byte) (opcode + 49);
                    } else {
                        bytecode[dstOffset - 1] = (byte) (opcode + 20);
                    }
                    revert = true;
                }

                bytecode[dstOffset++] = (byte) (relativeOffset >>> 8);
                bytecode[dstOffset] = (byte) relativeOffset;
            } else {
                // Negative entries mark 32-bit offsets.
                int relativeOffset = ((opcodeOffset + position) + 1);
                bytecode[dstOffset++] = (byte) (relativeOffset >> 24);
                bytecode[dstOffset++] = (byte) (relativeOffset >>> 16);
                bytecode[dstOffset++] = (byte) (relativeOffset >>> 8);
                bytecode[dstOffset] = (byte) relativeOffset;
            }
        }
        return revert;
    }

    /**
     * Returns the owner's target when this label is linked to one, otherwise this label itself.
     */
    final BranchTarget resolveTarget() {
        return owner == null ? this : owner.target;
    }

    public final String toString() {
        return "L" + System.identityHashCode(this);
    }
}

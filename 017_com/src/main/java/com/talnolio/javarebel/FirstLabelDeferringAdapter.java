/*
 * Jump events with the deferred opcodes are queued until the first jump with another opcode
 * arrives. The queue is then replayed in order ahead of that jump, and every later jump passes
 * straight through.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds back label instructions with marker opcodes until the first
 * label instruction with another opcode arrives, then replays them
 * before it.
 *
 */
public class FirstLabelDeferringAdapter extends MethodAdapter implements Opcodes {

    private boolean started = false;

    private List pending = new ArrayList(1);

    public FirstLabelDeferringAdapter(MethodVisitor mv) {
        super(mv);
    }

    public void visitJumpInsn(int opcode, Label l) {
        if (!started) {
            // Example: events (50001, A), (65532, B) and then any other opcode with C produce A,
            // B, C downstream in that order. If no other opcode ever arrives, the queued entries
            // are never emitted.
            started = !isDeferredOpcode(opcode);
            if (!started) {
                pending.add(new PendingLabelEntry(opcode, l));
            } else {
                for (Iterator it = pending.iterator(); it.hasNext();) {
                    PendingLabelEntry pl = (PendingLabelEntry) it.next();
                    super.visitJumpInsn(pl.opcode, pl.label);
                }
            }
        }
        // Once started, it stays true, so the queue is replayed at most once.
        if (started) {
            super.visitJumpInsn(opcode, l);
        }
    }

    private static boolean isDeferredOpcode(int opcode) {
        return opcode >= 50001 && opcode <= 50003 ||
            opcode == 65531 || opcode == 65532 ||
            opcode == 65533;
    }

}

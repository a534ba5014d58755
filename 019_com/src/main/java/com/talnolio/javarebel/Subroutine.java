/*
 * Bookkeeping for one subroutine: its start label, a flag per local it touches, and the jump
 * instructions that call it. copy makes independent arrays and lists, so later merges into the
 * copy leave the original untouched. merge reports whether anything changed, so analysis can
 * repeat until stable.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.List;

class Subroutine {

    LabelInsn start;
    boolean[] locals;
    List<JumpInsn> callers;

    private Subroutine() { }

    Subroutine(final LabelInsn start, final int maxLocals, final JumpInsn caller) {
        this.start = start;
        // One flag per local slot, sized to maxLocals.
        this.locals = new boolean[maxLocals];
        this.callers = new ArrayList<JumpInsn>();
        callers.add(caller);
    }

    public Subroutine copy() {
        Subroutine result = new Subroutine();
        result.start = start;
        result.locals = new boolean[locals.length];
        System.arraycopy(locals, 0, result.locals, 0, locals.length);
        result.callers = new ArrayList<JumpInsn>(callers);
        return result;
    }

    public boolean merge(final Subroutine subroutine) throws AnalysisException {
        boolean changes = false;
        // Both local arrays are expected to have the same length. Flags are only ever turned on,
        // so [T,F] merged with [F,T] gives [T,T] and true.
        for (int i = 0; i < locals.length; ++i) {
            if (subroutine.locals[i] && !locals[i]) {
                locals[i] = true;
                changes = true;
            }
        }
        // Callers are combined only for the same subroutine, matched by start label identity, and
        // duplicates are skipped.
        if (subroutine.start == start) {
            for (int i = 0; i < subroutine.callers.size(); ++i) {
                JumpInsn caller = subroutine.callers.get(i);
                if (!callers.contains(caller)) {
                    callers.add(caller);
                    changes = true;
                }
            }
        }
        return changes;
    }
}

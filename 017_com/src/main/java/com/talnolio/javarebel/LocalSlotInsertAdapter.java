/*
 * Opens insertCount local slots at insertIndex by shifting every variable reference at or above
 * insertIndex. Frames get the insertedLocals entries spliced in after the first localsCount
 * entries.
 */
package com.talnolio.javarebel;

/**
 * This class inserts a number of locals of specified
 * types to a specified position. The all following
 * local variable indexes are incremented with this
 * count.
 *
 */
public class LocalSlotInsertAdapter extends MethodAdapter {

    private final int insertIndex;
    private final int insertCount;
    private final int localsCount;
    private final Object[] insertedLocals;

    public LocalSlotInsertAdapter(MethodVisitor mv, int insertIndex, int insertCount, int localsCount, Object[] insertedLocals) {
        super(mv);
        this.insertIndex = insertIndex;
        this.insertCount = insertCount;
        this.localsCount = localsCount;
        this.insertedLocals = insertedLocals;
    }

    public void visitIincInsn(int var, int increment) {
        // Example with insertIndex 2 and insertCount 1: slot 1 is unchanged and slot 2 becomes 3.
        // The same rule applies to var instructions and debug entries.
        super.visitIincInsn(var < insertIndex ? var : var + insertCount, increment);
    }

    public void visitVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var < insertIndex ? var : var + insertCount);
    }

    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        super.visitLocalVariable(name, desc, signature, start, end, index < insertIndex ? index : index + insertCount);
    }

    /**
     * Builds a new locals array of size nLocal plus the inserted entries. Example with nLocal 3
     * [a,b,c], localsCount 2 and insertedLocals [X]: the result is [a,b,X,c]. nLocal must be at
     * least localsCount, or the second copy gets a negative length.
     */
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        int l = insertedLocals.length;
        Object[] newLocal = new Object[nLocal+l];
        System.arraycopy(local, 0, newLocal, 0, localsCount);
        System.arraycopy(local, localsCount, newLocal, localsCount+l, nLocal - localsCount);
        System.arraycopy(insertedLocals, 0, newLocal, localsCount, l);
        local = newLocal;
        super.visitFrame(type, local.length, local, nStack, stack);
    }
}

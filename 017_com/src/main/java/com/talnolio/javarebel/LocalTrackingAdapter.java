/*
 * Covers the whole body from first to last instruction: the start label is placed at visitCode,
 * the end label at visitMaxs. Debug entries for argument slots are held until then.
 */
package com.talnolio.javarebel;

/**
 * Records the local variable entries of the method arguments
 * and emits them at the end with labels spanning the whole
 * method body.
 */
class LocalTrackingAdapter extends MethodAdapter implements Opcodes {

    private final int paramCount;

    /**
     * Indexed by slot; a second entry for the same slot replaces the first, and the original
     * labels are dropped.
     */
    private final LocalVariableInfo[] entries;

    private Label startLabel;

    public LocalTrackingAdapter(MethodVisitor mv, int paramCount) {
        super(mv);
        this.paramCount = paramCount;
        this.entries = new LocalVariableInfo[paramCount];
    }

    public void visitCode() {
        super.visitCode();
        startLabel = new Label();
        mv.visitLabel(startLabel);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // A method without code never gets visitCode, so startLabel stays null and no held entries
        // are emitted.
        if (startLabel != null) {
            Label endLabel = new Label();
            mv.visitLabel(endLabel);
            for (int i = 0; i < paramCount; i++) {
                LocalVariableInfo entry = entries[i];
                if (entry != null) {
                    // Entries are re-emitted in slot order with the full-body labels; slots that
                    // had no debug entry are skipped.
                    super.visitLocalVariable(entry.name, entry.desc, entry.signature, startLabel, endLabel, i);
                }
            }
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        // Only slots below paramCount are held back; other locals pass through with their own
        // labels.
        if (index < paramCount) {
            entries[index] = new LocalVariableInfo(name, desc, signature, null, null, index);
        } else {
            super.visitLocalVariable(name, desc, signature, start, end, index);
        }
    }

}

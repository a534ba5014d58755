package com.talnolio.javarebel;

/**
 * Saves the local variable table entries of the first <code>localCount</code>
 * local variables -- method parameters, this included -- and re-emits them so
 * that they span the whole method body.
 */
class LocalVariableRecordingVisitor extends ExitAwareMethodAdapter implements Opcodes {
    private final int localCount;
    private final LocalVariableInfo[] savedLocals;
    /**
     * Stays null when visitCode is never called, and visitMaxs then adds nothing.
     */
    private Label startLabel;

    public LocalVariableRecordingVisitor(MethodVisitor mv, int localCount) {
        super(mv);
        this.localCount = localCount;
        savedLocals = new LocalVariableInfo[localCount];
    }

    @Override
    public void visitCode() {
        super.visitCode();
        startLabel = new Label();
        // Placed before the first instruction so re-emitted entries cover the whole body.
        mv.visitLabel(startLabel);
    }

    @Override
    public void visitMaxs(int stack, int locals) {
        if (startLabel != null) {
            // Placed after the last instruction, just before visitMaxs.
            Label endLabel = new Label();
            mv.visitLabel(endLabel);
            for (int i = 0; i < localCount; ++i) {
                LocalVariableInfo x = savedLocals[i];
                if (x != null) { // unset when no entry was visited for this slot
                    // Entries come out in slot order, whatever order they were visited in.
                    super.visitLocalVariable(x.name, x.desc, x.signature, startLabel, endLabel, i);
                }
            }
        }
        super.visitMaxs(stack, locals);
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        // A later entry for the same slot overwrites an earlier one, so only the last survives;
        // higher slots pass through unchanged.
        if (index < localCount) {
            savedLocals[index] = new LocalVariableInfo(name, descriptor, signature, null, null, index);
        } else {
            super.visitLocalVariable(name, descriptor, signature, start, end, index);
        }
    }
}

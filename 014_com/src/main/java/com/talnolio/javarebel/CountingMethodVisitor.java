/*
 * Passes method bytecode through unchanged except for stack map frames. It counts every
 * instruction visited and drops a frame when no instruction has been counted since the previously
 * emitted one, so consecutive frames at one position collapse to the first. Labels, line numbers
 * and other non-instruction events are not counted.
 */
package com.talnolio.javarebel;

class CountingMethodVisitor extends DelegatingMethodVisitor {

    private int instructionCount;

    public CountingMethodVisitor(MethodVisitor delegate) {
        super(delegate);
    }

    /**
     * Starts at -1, so a frame before any instruction, at count 0, is still emitted. Only later
     * frames at that same count are dropped.
     */
    private int lastSeenCount = -1;

    @Override
    public void visitFrame(int type, int local, Object[] local2, int stack, Object[] stack2) {
        if (instructionCount == lastSeenCount) {
            return; // no instruction since the last frame
        }
        lastSeenCount = instructionCount;
        super.visitFrame(type, local, local2, stack, stack2);
    }

    @Override
    public void visitInsn(int opcode) {
        super.visitInsn(opcode);
        instructionCount++;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var);
        instructionCount++;
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        super.visitIntInsn(opcode, operand);
        instructionCount++;
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        super.visitTypeInsn(opcode, type);
        instructionCount++;
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        super.visitFieldInsn(opcode, owner, name, desc);
        instructionCount++;
    }

    @Override
    @Deprecated
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Each of the two visitMethodInsn overrides forwards and counts the call itself only at
        // its own API level: before ASM5 for this legacy form, ASM5 and later for the other. At
        // any other level it defers to super. The legacy form takes the interface flag from
        // whether the opcode is INVOKEINTERFACE.
        if (api >= Opcodes.ASM5) {
            super.visitMethodInsn(opcode, owner, name, desc);
            return;
        }
        delegateMethodInsn(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (api < Opcodes.ASM5) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            return;
        }

        delegateMethodInsn(opcode, owner, name, desc, itf);
    }

    /**
     * Calls the delegate directly, skipping super, and counts the instruction even when there is
     * no delegate.
     */
    private void delegateMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (mv != null) {
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        instructionCount++;
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        instructionCount++;
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        super.visitJumpInsn(opcode, label);
        instructionCount++;
    }

    @Override
    public void visitLdcInsn(Object cst) {
        super.visitLdcInsn(cst);
        instructionCount++;
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        super.visitIincInsn(var, increment);
        instructionCount++;
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        super.visitTableSwitchInsn(min, max, dflt, labels);
        instructionCount++;
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        super.visitLookupSwitchInsn(dflt, keys, labels);
        instructionCount++;
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        super.visitMultiANewArrayInsn(desc, dims);
        instructionCount++;
    }
}

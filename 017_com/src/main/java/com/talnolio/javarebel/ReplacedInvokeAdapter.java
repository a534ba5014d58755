/*
 * Rewrites matching calls so that a stored local replaces the call's result.
 */
package com.talnolio.javarebel;

/**
 * Replaces <code>INVOKEVIRTUAL</code> calls of the generated no-argument method
 * with <code>POP</code> followed by <code>ALOAD</code> of the given slot.
 *
 */
public class ReplacedInvokeAdapter extends MethodAdapter implements Opcodes {

    private final String targetOwner;
    private final int slot;

    public ReplacedInvokeAdapter(MethodVisitor mv, String targetOwner, int slot) {
        super(mv);
        // The stored value is the holder name derived from targetOwner, and visitMethodInsn
        // compares it with the invoked method's name.
        this.targetOwner = RebelNames.makeFieldsHolder(targetOwner);
        this.slot = slot;
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // A match needs INVOKEVIRTUAL, that name and the no-argument descriptor. POP drops the
        // receiver and ALOAD pushes the local, so the stack ends with one reference, as the call
        // would have left it.
        if (opcode == INVOKEVIRTUAL &&
            targetOwner.equals(name) &&
            ReservedNames.NO_ARG_METHOD_DESC.equals(desc)) {
            super.visitInsn(POP);
            super.visitVarInsn(ALOAD, slot);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

}

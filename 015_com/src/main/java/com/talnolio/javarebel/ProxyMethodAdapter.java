/*
 * Prepends a guard to the method body: it loads this and runs the runtime check, and a zero result
 * returns at once, while a nonzero result falls through to the original code.
 */
package com.talnolio.javarebel;

/**
 * Prepends a check to the method body; when the check yields zero
 * the method returns immediately.
 */
public class ProxyMethodAdapter extends ForwardingMethodBuilder {

    private final int access;
    private final String name;
    private final String desc;

    public ProxyMethodAdapter(MethodVisitor mv, String name, int access, String desc) {
        super(mv);
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public void visitCode() {
        Label okLabel = new Label();
        super.visitCode();
        CodeHelper.loadThis(mv);
        RuntimeChecks.emitCheck(mv);
        // IFNE jumps past the bare RETURN on a nonzero result. The reserved stack of at least two
        // covers the pushed this and the check.
        mv.visitJumpInsn(154, okLabel);
        mv.visitInsn(177);
        mv.visitLabel(okLabel);
        FrameUtil.emitFrameForAccess(mv, name, access, desc);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(Math.max(maxStack, 2), maxLocals);
    }
}

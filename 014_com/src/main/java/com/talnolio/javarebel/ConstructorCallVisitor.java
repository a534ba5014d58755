/*
 * Rewrites a constructor's bytecode. Method calls and reference jumps always go through
 * BytecodeRewriter. Field instructions reach the class rewriter only after the super or this
 * constructor call, and never for the class's own fields. That super call, when aimed at Object,
 * is retargeted at rebelTypeName or metaBaseObjectName.
 */
package com.talnolio.javarebel;

public class ConstructorCallVisitor extends CodeEmitter {

    private final ReloadableClassVisitor2 context;

    private boolean constructorSeen = false;
    /**
     * Counts NEW (opcode 187) instructions still awaiting their INVOKESPECIAL <init> (183), so the
     * first unmatched <init> is the super or this call. For new A(new B()) the counts go 1, 2, 1,
     * 0, and the next <init> sets constructorSeen.
     */
    private int     newCount = 0;

    public ConstructorCallVisitor(MethodVisitor delegate, int access, String name, String desc, ReloadableClassVisitor2 context) {
        super(delegate, access, name, desc);
        this.context = context;
    }

    @Override
    public void visitFieldInsn(int opcode, String newOwner, String name, String desc) {
        if (!constructorSeen || newOwner.equals(context.getInternalName()) || !context.getRewriter().rewriteInsn(mv, opcode, newOwner, name, desc)) {
            super.visitFieldInsn(opcode, newOwner, name, desc);
        }
    }

    @Override
    public void visitMethodInsn(int opcode, String newOwner, String name, String desc, boolean itf) {
        if (opcode == 183 && "<init>".equals(name)) {
            if (newCount > 0) {
                newCount--;
            } else {
                // the super or this constructor call; field accesses are rewritten from here on
                if (newOwner.equals(ClassNameConstants.objectName)) {
                    newOwner = context.special ? ClassNameConstants.rebelTypeName : ClassNameConstants.metaBaseObjectName;
                }
                constructorSeen = true;
            }
        }

        if (!BytecodeRewriter.rewriteInvoke(mv, opcode, newOwner, name, desc, context.getInternalName())) {
            super.visitMethodInsn(opcode, newOwner, name, desc, itf);
        }
    }

    @Override
    public void visitTypeInsn(final int opcode, final String newType) {
        if (opcode == 187) {
            newCount++;
        }
        super.visitTypeInsn(opcode, newType);
    }

    @Override
    public void visitJumpInsn(final int opcode, final Label label) {
        if (!BytecodeRewriter.rewriteReferenceJump(mv, opcode, label)) {
            super.visitJumpInsn(opcode, label);
        }
    }

}

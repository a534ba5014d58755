/*
 * Rewrites method calls, field accesses, reference jumps and type instructions through
 * BytecodeRewriter and the context's rewriter. Anything not rewritten passes to the delegate. With
 * a null context only type instructions are offered for rewriting, with a null class loader.
 */
package com.talnolio.javarebel;

public class MethodCallRedirector extends ExitAwareMethodAdapter {

    /**
     * Extra stack slots added in visitMaxs: 2 once any call or field access has been rewritten,
     * otherwise 0.
     */
    private int stackPadding = 0;

    protected final ReloadableClassVisitor2 context;

    public MethodCallRedirector(MethodVisitor delegate, ReloadableClassVisitor2 context) {
        super(delegate);
        this.context = context;
    }

    @Override
    public void visitJumpInsn(final int opcode, final Label label) {
        if (context == null || !BytecodeRewriter.rewriteReferenceJump(mv, opcode, label)) {
            super.visitJumpInsn(opcode, label);
        }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (context != null && BytecodeRewriter.rewriteInvoke(mv, opcode, owner, name, desc, context.getInternalName())) {
            stackPadding = Math.max(stackPadding, 2);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (context != null && context.getRewriter().rewriteInsn(mv, opcode, owner, name, desc)) {
            stackPadding = Math.max(stackPadding, 2);
        } else {
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String desc) {
        if (!BytecodeRewriter.rewriteTypeInsn(mv, opcode, desc, context != null ? context.getClassLoader() : null)) {
            super.visitTypeInsn(opcode, desc);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack + stackPadding, maxLocals);
    }
}

/*
 * Each override gives a rewriter first refusal and passes the instruction on unchanged when the
 * rewriter emits nothing. A successful method rewrite reserves two extra operand-stack slots,
 * which visitMaxs adds to the reported maximum stack. Subclasses share classInfo and stackSize.
 */
package com.talnolio.javarebel;

/**
 * Base method visitor that routes instructions through the reflection and field-access rewriters.
 * A null class info turns off the jump and method-call rewrites.
 */
public class FilteringMethodVisitor extends ExitInsnAdapter {

    protected final AbstractClassInfo classInfo;
    /**
     * Holds a maximum, not a sum: any number of rewrites still adds 2. For example a maxStack of 3
     * is reported as 5.
     */
    protected int stackSize = 0;

    public FilteringMethodVisitor(MethodVisitor delegate, AbstractClassInfo ci) {
        super(delegate);
        this.classInfo = ci;
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        if (classInfo == null || !ReflectionCallRewriter.rewriteReferenceCompare(mv, opcode, label))
            super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (classInfo == null || !ReflectionCallRewriter.rewriteMethodInsn(mv, opcode, owner, name, desc, classInfo))
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        else
            stackSize = Math.max(stackSize, 2);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (classInfo != null && classInfo.getAttributes().rewriteInsn(mv, opcode, owner, name, desc))
            stackSize = Math.max(stackSize, 2);
        else
            super.visitMethodInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // Type instructions are offered to the rewriter even when classInfo is null.
        if (!ReflectionCallRewriter.rewriteTypeInsn(mv, opcode, type, classInfo))
            super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitInsn(int inst) {
        // 191: athrow
        if (inst == 191) {
            // A cast to Throwable is emitted before every athrow, so the verifier sees a Throwable
            // on the stack.
            ReflectionCallRewriter.castToThrowable(mv);
        }
        super.visitInsn(inst);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack + stackSize, maxLocals);
    }
}

/*
 * Retargets a constructor's super call from Object to one of two base classes, chosen by the class
 * info's isSpecial flag. Once that call has been seen, the class attributes may rewrite later
 * four-argument method instructions aimed at other classes. NEW instructions are counted so that
 * the <init> calls finishing those objects are not taken for the super call.
 */
package com.talnolio.javarebel;

/**
 * This visitor instruments constructors to call
 * the fake constructor instead of Object.
 */
public class ConstructorFixVisitor extends FilteringMethodVisitor {

    private boolean ctorRewritten = false;
    /**
     * Counts NEW instructions whose <init> call has not been seen yet. Each matching <init> lowers
     * it, and the first <init> seen at zero is treated as the super or this call.
     */
    private int newDepth = 0;

    private final boolean fixConstructors;

    public ConstructorFixVisitor(MethodVisitor delegate, AbstractClassInfo ci, boolean fixConstructors) {
        super(delegate, ci);
        this.fixConstructors = fixConstructors;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Rewrites are only offered after the super call, and never for calls on the class's own
        // members.
        if (ctorRewritten && !owner.equals(classInfo.getClassName()) &&
                classInfo.getAttributes().rewriteInsn(mv, opcode, owner, name, desc))
        {
            // Reserves two extra stack slots; FilteringMethodVisitor.visitMaxs adds them to the
            // reported maximum.
            stackSize = Math.max(stackSize, 2);
        }
        else {
            mv.visitMethodInsn(opcode, owner, name, desc);
        }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // 183: invokespecial
        if (fixConstructors && opcode == 183 && "<init>".equals(name)) {
            // constructor calls of objects created with NEW are not the super constructor call
            if (newDepth > 0) {
                newDepth--;
            }
            else {
                if (owner.equals(KnownNames.OBJECT_INTERNAL)) {
                    owner = classInfo.isSpecial ?
                            KnownNames.VERSIONED_OBJECT_INTERNAL :
                            KnownNames.RELOADABLE_OBJECT_INTERNAL
                            ;
                }
                // Set even when the owner was not Object, for example a call to another
                // superclass's constructor.
                ctorRewritten = true;
            }
        }
        // Goes straight to the rewriter and the delegate rather than to super, so the call is
        // offered to the rewriter once, with the possibly retargeted owner.
        if (!ReflectionCallRewriter.rewriteMethodInsn(mv, opcode, owner, name, desc, classInfo)) {
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }
        else {
            stackSize = Math.max(stackSize, 2);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // 187: new
        if (opcode == 187) {
            newDepth++;
        }
        super.visitTypeInsn(opcode, type);
    }
}

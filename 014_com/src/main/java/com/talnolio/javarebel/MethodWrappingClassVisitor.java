/*
 * Changes only method visiting: each method visitor returned downstream is wrapped in a
 * TryCatchGuardVisitor, and a null visitor is returned as is, since nothing is there to wrap.
 */
package com.talnolio.javarebel;

/**
 * Wraps every method visitor in a {@link TryCatchGuardVisitor}.
 */
public class MethodWrappingClassVisitor extends ClassAdapter implements Opcodes {
    public MethodWrappingClassVisitor(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null)
            return null;
        return new TryCatchGuardVisitor(mv);
    }
}

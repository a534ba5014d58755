package com.talnolio.javarebel;

/**
 * Wraps every method visitor so that frames with no instruction since the previous frame are dropped.
 */
public class CountingClassVisitor extends ClassAdapter implements Opcodes {

    public CountingClassVisitor(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
        // The wrapper is created even when the delegate returns null.
        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
        return new CountingMethodVisitor(mv);
    }

}

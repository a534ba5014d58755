package com.talnolio.javarebel;

/**
 * This adapter wraps a produced method in a "safety wrapper" that ignores
 * IllegalStateExceptions raised for local variables with unresolved labels.
 */
public class MethodFilterClassAdapter extends ClassAdapter implements Opcodes {

    public MethodFilterClassAdapter(ClassVisitor cv) {
        super(cv);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the method is dropped downstream, so there is nothing to wrap.
        if (mv == null) {
            return null;
        }

        // Every method that is kept passes through the tolerant adapter.
        return new IllegalStateTolerantAdapter(mv);
    }

}

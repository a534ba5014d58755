/*
 * Adapts class visiting so that the visitor the delegate returns for each method is wrapped in a
 * MethodWrapper, which is given that method's name and descriptor.
 */
package com.talnolio.javarebel;

public final class ClassMethodWrapper extends ClassAdapter implements Opcodes {

    public ClassMethodWrapper(ClassVisitor ClassVisitor) {
        super(ClassVisitor);
    }

    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        return new MethodWrapper(super.visitMethod(access, name, desc, signature, exceptions), name, desc);
    }
}

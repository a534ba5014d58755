/*
 * Adapts class visiting so that the visitor the delegate returns for each method is wrapped in a
 * FindClassRewriter, which is given the method's name and descriptor.
 */
package com.talnolio.javarebel;

public final class NamedMethodAdapter extends ClassAdapter implements Opcodes {

    public NamedMethodAdapter(ClassVisitor ClassVisitor) {
        super(ClassVisitor);
    }

    public MethodVisitor visitMethod(final int access, final String methodName, final String desc, final String signature, final String[] exceptions) {
        return new FindClassRewriter(super.visitMethod(access, methodName, desc, signature, exceptions), methodName, desc);
    }
}

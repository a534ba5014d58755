/*
 * Adapts a class visitor so that each method visitor it returns is wrapped in a
 * FieldAccessInterceptor, which also receives the method's access flags, name and descriptor.
 */
package com.talnolio.javarebel;

/**
 * Wraps every visited method in a {@link FieldAccessInterceptor}.
 */
public final class InterceptingClassWriter extends ClassAdapter implements Opcodes {

    public InterceptingClassWriter(ClassVisitor cv) {
        super(cv);
    }

    public final MethodVisitor visitMethod(int access,
                                    String name,
                                    String desc,
                                    String signature,
                                    String[] exceptions) {
        // The downstream visitor is obtained first so the interceptor still forwards into the real
        // chain.
        return new FieldAccessInterceptor(super.visitMethod(access, name, desc, signature, exceptions),
                                                                                access, name, desc);
    }
}

package com.talnolio.javarebel;

/**
 * Wraps method visitors in a {@link LocalVariableRecordingVisitor} covering the
 * method parameters, this included.
 */
public class ParameterLocalsClassVisitor extends ClassAdapter implements Opcodes {
    public ParameterLocalsClassVisitor(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        int paramCount = TypeDescriptor.getArgumentTypes(desc).length;
        // non-static methods also have 'this' in slot 0
        if ((access & ACC_STATIC) == 0)
            ++paramCount;
        // A static method with no parameters has nothing to record and keeps the plain visitor.
        if (paramCount > 0) {
            return new LocalVariableRecordingVisitor(mv, paramCount);
        } else {
            return mv;
        }
    }
}

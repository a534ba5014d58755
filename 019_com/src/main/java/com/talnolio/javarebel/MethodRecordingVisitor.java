/*
 * Passes class events on unchanged, except that each method's visitor from the next visitor is
 * wrapped in a MethodRecorder given that method's access flags, name, descriptor, generic
 * signature and exceptions.
 */
package com.talnolio.javarebel;

final class MethodRecordingVisitor extends ClassAdapter {

    MethodRecordingVisitor(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        return new MethodRecorder(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc, signature, exceptions);
    }
}

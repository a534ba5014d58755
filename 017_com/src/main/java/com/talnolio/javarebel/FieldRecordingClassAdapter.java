/*
 * Passes class events through unchanged, adding each visited method's name and descriptor to the
 * recorder's references; fields are not recorded.
 */
package com.talnolio.javarebel;

/**
 * Records the name and descriptor of every visited method.
 *
 */
public class FieldRecordingClassAdapter extends ClassAdapter {

    private final ClassDescriptorBuilder recorder;

    public FieldRecordingClassAdapter(ClassVisitor cv, ClassDescriptorBuilder recorder) {
        super(cv);
        this.recorder = recorder;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        recorder.addReference(name, desc);
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

}

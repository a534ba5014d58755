/*
 * Picks a method adapter for each metafactory method by name. Constructors get
 * LambdaConstructorAdapter2, and implClassDesc or classDesc get LambdaDescriptorAdapter.
 * spinInnerClass or generateInnerClass get LambdaSpinAdapter, but only on Java versions below 15.
 * Other methods are returned unwrapped.
 */
package com.talnolio.javarebel;

public class LambdaMetafactoryAdapter extends DelegatingClassVisitor {

    public LambdaMetafactoryAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor emitter = super.visitMethod(access, name, desc, signature, exceptions);
        if (name.equals("<init>")) {
            emitter = new LambdaConstructorAdapter2(this, emitter);
        } else if (RebelFlags.getJavaVersion() < 15 && (name.equals("spinInnerClass") || name.equals("generateInnerClass"))) {
            emitter = new LambdaSpinAdapter(this, emitter);
        } else if (name.equals("implClassDesc") || name.equals("classDesc")) {
            emitter = new LambdaDescriptorAdapter(this, emitter);
        }
        return emitter;
    }
}

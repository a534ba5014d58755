/*
 * JNI-bridge class visitor set up for hidden classes. It transforms all methods and turns the
 * default transform off. It never treats a method as a wrapped-final candidate. It forces JNI
 * stubs exactly when built with instrument true. The code of each method is also routed through a
 * HiddenClassMethodAdapter.
 */
package com.talnolio.javarebel;

public class HiddenClassAdapter extends JniBridgeClassVisitor {

    private final boolean instrument;

    public HiddenClassAdapter(ClassVisitor v, TypeCache types, String source, boolean instrument) {
        super(v, types, source);
        this.instrument = instrument;
        this.transformAll = true;
        this.defaultTransform = false;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] excecptions) {
        MethodVisitor emitter = super.visitMethod(access, name, desc, signature, excecptions);
        return new HiddenClassMethodAdapter(emitter, this);
    }

    @Override
    protected boolean isWrappedFinalCandidate(int access, String name) {
        return false;
    }

    @Override
    protected boolean isForceJniStubs() {
        return this.instrument;
    }

}

/*
 * MethodReloadAdapter2 whose emitInitCall hook writes nothing, so no init call is inserted into
 * the methods it rewrites.
 */
package com.talnolio.javarebel;

public class NoInitMethodReloadAdapter extends MethodReloadAdapter2 {

    public NoInitMethodReloadAdapter(MethodVisitor methodEmitter, ClassDescriptor4 descriptor, int version, int access, String name, String signature) {
        super(methodEmitter, descriptor, version, access, name, signature);
    }

    @Override
    protected void emitInitCall() {
    }
}

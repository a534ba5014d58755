/*
 * Method visitor for the lambda inner-class spinning methods. After any call named toByteArray,
 * defineAnonymousClass or lookupClass, it pushes the metafactory's targetClass field and emits a
 * hook call, so the hook sees the call's result together with the lambda's target class.
 */
package com.talnolio.javarebel;

class AnonymousClassAdapter extends DelegatingMethodVisitor {

    final LambdaMetafactoryAdapter owner;

    AnonymousClassAdapter(LambdaMetafactoryAdapter owner, MethodVisitor mBuilder) {
        super(mBuilder);
        this.owner = owner;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);

        // This matches on the method name only, whatever the owner. There is no DUP here, so the
        // hook is emitted right on the returned array rather than on a copy.
        if (name.equals("toByteArray")) {
            super.visitVarInsn(25, 0);
            super.visitFieldInsn(180, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", KnownNames.CLASS_DESC);
            LambdaCodegen.emitBytesHook(mv);
        }

        if (name.equals("defineAnonymousClass") || name.equals("lookupClass")) {
            // keep the result on the stack and hand a copy to the hook
            super.visitInsn(89);
            super.visitVarInsn(25, 0);
            super.visitFieldInsn(180, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", KnownNames.CLASS_DESC);
            LambdaCodegen.emitDefinedClassHook(mv);
        }
    }
}

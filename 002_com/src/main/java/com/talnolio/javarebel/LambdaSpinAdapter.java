/*
 * Hooks the metafactory's inner-class generation. Right after each toByteArray call, the fresh
 * bytes and the factory's targetClass go to a transform hook. Right after a defineAnonymousClass
 * or lookupClass call, a copy of the returned reference and targetClass go to a registration hook.
 */
package com.talnolio.javarebel;

class LambdaSpinAdapter extends ReturnOpcodeAdapter {

    final LambdaMetafactoryAdapter owner;

    LambdaSpinAdapter(LambdaMetafactoryAdapter owner, MethodVisitor s) {
        super(s);
        this.owner = owner;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfc) {
        // The call itself is emitted first, so its result is already on the stack when the hook
        // code below reads it.
        super.visitMethodInsn(opcode, owner, name, desc, itfc);

        if (name.equals("toByteArray")) { // pass the generated class bytes and targetClass to the transform hook
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", ClassSetHolder.CLASS_DESC);
            CustomLookupEmitter.emitTransform(mv);
        }

        // This check is independent of the one above; a call with neither name passes through with
        // nothing added.
        if (name.equals("defineAnonymousClass") || name.equals("lookupClass")) { // register the lambda class
            super.visitInsn(Opcodes.DUP); // keep a copy of the returned reference
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", ClassSetHolder.CLASS_DESC);
            CustomLookupEmitter.emitRegisterLambda(mv);
        }
    }
}

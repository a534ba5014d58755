/*
 * Adjusts a lambda metafactory constructor. After each access to local variable 1, it inserts a
 * runtime beforeReload check that decides whether a custom-lookup hook runs. Before
 * lambdaClassName is stored, the factory's targetClass is pushed so that the name can be fixed.
 */
package com.talnolio.javarebel;

class LambdaConstructorAdapter2 extends ReturnOpcodeAdapter {

    final LambdaMetafactoryAdapter owner;

    LambdaConstructorAdapter2(LambdaMetafactoryAdapter owner, MethodVisitor s) {
        super(s);
        this.owner = owner;
    }

    @Override
    public void visitVarInsn(int code, int v) {
        super.visitVarInsn(code, v);

        if (v == 1) { // after variable 1 is accessed, run the custom lookup hook unless beforeReload() is true
            Label l0 = new Label();
            BeforeReloadEmitter.emitBeforeReload(mv);
            // IFNE jumps past the hook when beforeReload yields non-zero, so the hook runs only
            // when it yields 0.
            super.visitJumpInsn(Opcodes.IFNE, l0);
            CustomLookupEmitter.emitCurrentLookupForCustom(this);
            super.visitLabel(l0);
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (opcode == Opcodes.PUTFIELD && name.equals("lambdaClassName")) { // adjust the name with targetClass before it is stored
            // The name about to be stored is still on the stack, with targetClass pushed above it,
            // when emitFixName's code runs.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", ClassSetHolder.CLASS_DESC);
            CustomLookupEmitter.emitFixName(mv);
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }
}

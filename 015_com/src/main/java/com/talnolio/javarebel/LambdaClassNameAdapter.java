/*
 * Adds two hooks to the lambda metafactory constructor: one after any instruction on local
 * variable 1, and one before the lambdaClassName field is written.
 */
package com.talnolio.javarebel;

class LambdaClassNameAdapter extends DelegatingMethodVisitor {

    final LambdaMetafactoryAdapter owner;

    LambdaClassNameAdapter(LambdaMetafactoryAdapter owner, MethodVisitor mBuilder) {
        super(mBuilder);
        this.owner = owner;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var);

        // This fires after every variable instruction on slot 1, load or store alike, so the
        // guarded block can appear more than once.
        if (var == 1) {
            // run the init hook unless the guard check yields true
            Label postCheck = new Label();
            LambdaGuardCodegen.emitSkipCheck(mv);
            super.visitJumpInsn(154, postCheck);
            // The hook is emitted through this adapter rather than mv, so its own instructions go
            // through the overrides in this class.
            LambdaCodegen.emitInitHook(this);
            super.visitLabel(postCheck);
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String d) {
        // before storing lambdaClassName, pass it through the hook together with targetClass
        if (opcode == 181 && name.equals("lambdaClassName")) {
            // 181 is PUTFIELD. The new name is already on the stack, and ALOAD 0 with GETFIELD
            // (180) pushes targetClass above it for the hook.
            super.visitVarInsn(25, 0);
            super.visitFieldInsn(180, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass", ClassNames.CLASS_DESC);
            LambdaCodegen.emitClassNameHook(mv);
        }
        super.visitFieldInsn(opcode, owner, name, d);
    }
}

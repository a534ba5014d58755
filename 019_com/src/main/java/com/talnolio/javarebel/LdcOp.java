/*
 * Replays one constant-load instruction, passing the stored constant to visitLdcInsn unchanged.
 */
package com.talnolio.javarebel;

public class LdcOp implements EmitOp {
    private Object constant;

    public LdcOp(Object constant) {
        this.constant = constant;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitLdcInsn(constant);
    }
}

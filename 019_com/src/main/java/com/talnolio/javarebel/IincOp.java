/*
 * Replays one increment instruction, passing first and second to visitIincInsn in that order.
 */
package com.talnolio.javarebel;

public class IincOp implements EmitOp {
    private int first;
    private int second;

    public IincOp(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitIincInsn(first, second);
    }
}

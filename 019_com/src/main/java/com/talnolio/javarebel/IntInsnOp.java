/*
 * Replays one instruction whose opcode is the stored operand, through visitInsn, with no inline
 * operand.
 */
package com.talnolio.javarebel;

public class IntInsnOp implements EmitOp {
    private int operand;

    public IntInsnOp(int operand) {
        this.operand = operand;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitInsn(operand);
    }
}

/*
 * Replays an int constant push, letting ReflectionRewriter.pushInt choose the instruction for the
 * value.
 */
package com.talnolio.javarebel;

public class PushConstOp implements EmitOp {

    private final int value;

    public PushConstOp(int value) {
        this.value = value;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        ReflectionRewriter.pushInt(methodEmitter, value);
    }
}

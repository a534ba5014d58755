package com.talnolio.javarebel;

/**
 * Replays visitMultiANewArrayInsn with the stored name and index.
 */
public class TypeIntOp implements EmitOp {
    private String name;
    private int index;

    public TypeIntOp(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitMultiANewArrayInsn(name, index);
    }
}

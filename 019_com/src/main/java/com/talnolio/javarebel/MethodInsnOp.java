/*
 * Holds one method-call instruction (opcode, owner, name and descriptor) and replays it as is;
 * unlike FieldInsnOp, no rewriter is consulted.
 */
package com.talnolio.javarebel;

public class MethodInsnOp implements EmitOp {
    private int opcode;
    private String owner;
    private String name;
    private String descriptor;

    public MethodInsnOp(int opcode, String owner, String name,
            String descriptor) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitMethodInsn(opcode, owner, name, descriptor);
    }
}

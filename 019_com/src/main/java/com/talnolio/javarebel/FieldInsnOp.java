/*
 * Holds one field instruction and replays it into a method visitor, giving an optional rewriter
 * the first chance to replace it.
 */
package com.talnolio.javarebel;

public class FieldInsnOp implements EmitOp {
    private int opcode;
    private String owner;
    private String name;
    private String descriptor;
    private AbstractClassRewriter interceptor;

    public FieldInsnOp(int opcode, String owner, String name,
                       String descriptor, AbstractClassRewriter interceptor) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.interceptor = interceptor;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        if (interceptor != null) {
            // When the helper returns false, the stored instruction is written as is; with no
            // interceptor it is always written.
            if (!interceptor.getHelper().rewriteFieldAccess(methodEmitter, opcode, owner, name, descriptor)) {
                methodEmitter.visitFieldInsn(opcode, owner, name, descriptor);
            }
        } else {
            methodEmitter.visitFieldInsn(opcode, owner, name, descriptor);
        }
    }
}

/*
 * Replays one invokedynamic instruction from its four stored values.
 */
package com.talnolio.javarebel;

public class InvokeDynamicOp implements EmitOp {

    private final String owner;
    private final String name;
    private final Handle handle;
    private final Object[] arguments;

    public InvokeDynamicOp(String owner, String name, Handle handle, Object... arguments) {
        this.owner = owner;
        this.name = name;
        this.handle = handle;
        // The arguments array is stored as passed, not copied, so later changes to it reach emit.
        this.arguments = arguments;
    }

    @Override
    public void emit(MethodVisitor methodEmitter) {
        methodEmitter.visitInvokeDynamicInsn(owner, name, handle, arguments);
    }
}

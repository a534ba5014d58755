package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the enum class initializer transfer method.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class EnumInitEmitter {

    public static final String clInitEnumTransferName = "clInitEnumTransfer";
    public static final String clInitEnumTransferDescriptor = "(" + RuntimeNames.CLASS_DESC + ")V";

    /**
     * Makes the call to method {@code clInitEnumTransfer(Class)}
     *
     * @param me a method emitter
     */
    public static void emitClInitEnumTransfer(MethodVisitor me) {
        // The Class argument must be on top of the stack. The call is void, so the stack is one
        // slot shorter afterward.
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.ENUM_OWNER, clInitEnumTransferName, clInitEnumTransferDescriptor);
    }
}

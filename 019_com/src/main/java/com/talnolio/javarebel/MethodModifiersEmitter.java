package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the method modifiers conversion method.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class MethodModifiersEmitter {

    public static final String getMethodModifiersName = "getMethodModifiers";

    /**
     * The int modifiers come before the method argument, so the int must be pushed first; the
     * result is an int.
     */
    public static final String getMethodModifiersDescriptor = "(I" + RuntimeNames.METHOD_DESC + ")I";

    public static void emitGetMethodModifiers(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.METHOD_OWNER, getMethodModifiersName, getMethodModifiersDescriptor);
    }
}

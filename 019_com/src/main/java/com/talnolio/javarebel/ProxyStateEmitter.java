package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the special proxy state copy method.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ProxyStateEmitter {
    public static final String copySpecialProxyStateName = "copySpecialProxyState";

    public static final String copySpecialProxyStateDescriptor = "(" + RuntimeNames.CLASS_DESC + ")V";

    /**
     * Consumes one Class and returns nothing, so the stack shrinks by one slot.
     */
    public static void emitCopySpecialProxyState(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.PROXY_OWNER, copySpecialProxyStateName, copySpecialProxyStateDescriptor);
    }

}

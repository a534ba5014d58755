/*
 * Emits an INVOKESTATIC to loadCompanionClass on RuntimeNames.COMPANION_OWNER, which consumes one
 * Class reference and returns nothing.
 */
package com.talnolio.javarebel;

public class CompanionLoaderCalls {

	public static final String LOAD_COMPANION_NAME = "loadCompanionClass";
	public static final String LOAD_COMPANION_DESC = "(" + RuntimeNames.CLASS_DESC + ")V";
    public static void emitLoadCompanionClass(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.COMPANION_OWNER, LOAD_COMPANION_NAME, LOAD_COMPANION_DESC);
    }
}

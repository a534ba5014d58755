/*
 * Emits an INVOKESTATIC to the cache-clear registration method on RuntimeNames.CACHE_HELPER_OWNER,
 * which consumes one reloadable-typed value and returns nothing.
 */
package com.talnolio.javarebel;

public class CacheClearHelperCalls {

	public static final String REGISTER_CACHE_CLEAR_NAME = "registerJaveleonClearCache";
	public static final String REGISTER_CACHE_CLEAR_DESC = "(" + RuntimeNames.RELOADABLE_DESC + ")V";
    public static void emitRegisterClearCache(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.CACHE_HELPER_OWNER, REGISTER_CACHE_CLEAR_NAME, REGISTER_CACHE_CLEAR_DESC);
    }
}

/*
 * Emits an INVOKESTATIC to registerJaveleonClearCache on the class named by
 * ClassNameConstants.cacheClearRegistrarName, which pops one rebelTypeDescriptor value and returns
 * nothing.
 */
package com.talnolio.javarebel;

public class ClearCacheHooks
{
	public static final String registerName = "registerJaveleonClearCache";

	public static final String registerDesc = "(" + ClassNameConstants.rebelTypeDescriptor + ")V";

	public static void emitRegisterClearCache(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.cacheClearRegistrarName, registerName, registerDesc, false);
	}

}

/*
 * Emits an INVOKESTATIC to clInitEnumTransfer on the class named by
 * ClassNameConstants.enumTransferName, which pops one Class and pushes nothing.
 */
package com.talnolio.javarebel;

public class EnumTransferHooks
{
	public static final String clInitEnumTransferName = "clInitEnumTransfer";

	public static final String clInitEnumTransferDesc =
		"(" + ClassNameConstants.classDescriptor + ")V";

	public static void emitClInitEnumTransfer(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.enumTransferName, clInitEnumTransferName, clInitEnumTransferDesc, false);
	}

}

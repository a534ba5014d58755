/*
 * Emits an INVOKESTATIC to loadCompanionClass on the class named by
 * ClassNameConstants.companionClassLoaderName, which consumes one Class from the stack and pushes
 * nothing.
 */
package com.talnolio.javarebel;

public class CompanionClassHooks
{
	public static final String loadCompanionClassName = "loadCompanionClass";

	public static final String loadCompanionClassDesc = "(" + ClassNameConstants.classDescriptor + ")V";

	public static void emitLoadCompanionClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.companionClassLoaderName, loadCompanionClassName, loadCompanionClassDesc, false);
	}

}

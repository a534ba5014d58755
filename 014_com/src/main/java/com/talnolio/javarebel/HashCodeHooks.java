/*
 * Emits INVOKESTATIC calls to two methods on the class named by
 * ClassNameConstants.identityHashesName. One maps a Class to an int, and the other maps an object
 * to an int.
 */
package com.talnolio.javarebel;

public class HashCodeHooks
{
	public static final String getClassHashCodeName = "getClassHashCode";

	public static final String getClassHashCodeDesc = "(" + ClassNameConstants.classDescriptor + ")I";

	public static void emitGetClassHashCode(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.identityHashesName, getClassHashCodeName, getClassHashCodeDesc, false);
	}

	public static final String getIdentityHashCodeName = "getIdentityHashCode";

	/**
	 * Same parameter and result shape as System.identityHashCode(Object).
	 */
	public static final String getIdentityHashCodeDesc = "(" + ClassNameConstants.objectDescriptor + ")I";

	public static void emitGetIdentityHashCode(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.identityHashesName, getIdentityHashCodeName, getIdentityHashCodeDesc, false);
	}

}

/*
 * Emits INVOKESTATIC calls to four methods on the class named by
 * ClassNameConstants.referenceComparatorName, each of which pops two references and pushes an int
 * 0 or 1. IF_ACMPEQ compares and branches in one step, but these calls only leave the result. A
 * conditional jump, such as IFNE from BytecodeEmitter.emitGoto or IFEQ from emitIfEqZero, has to
 * follow to branch on it.
 */
package com.talnolio.javarebel;

public class ObjectCompareHooks
{
	public static final String ifAcmpName = "ifAcmp";

	public static final String ifAcmpDesc = "(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + ")Z";

	public static void emitIfAcmp(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.referenceComparatorName, ifAcmpName, ifAcmpDesc, false);
	}

	public static final String ifAcmpInternalName = "ifAcmpInternal";

	/**
	 * Same descriptor as ifAcmpDesc; only the name differs.
	 */
	public static final String ifAcmpInternalDesc = "(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + ")Z";

	public static void emitIfAcmpInternal(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.referenceComparatorName, ifAcmpInternalName, ifAcmpInternalDesc, false);
	}

	public static final String compareObjectName = "compareObject";

	/**
	 * Both operands are rebelTypeDescriptor values rather than plain objects.
	 */
	public static final String compareObjectDesc = "(" + ClassNameConstants.rebelTypeDescriptor + "" + ClassNameConstants.rebelTypeDescriptor + ")Z";

	public static void emitCompareObject(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.referenceComparatorName, compareObjectName, compareObjectDesc, false);
	}

	public static final String compareClassName = "compareClass";

	/**
	 * Variant for a pair of Class references.
	 */
	public static final String compareClassDesc = "(" + ClassNameConstants.classDescriptor + "" + ClassNameConstants.classDescriptor + ")Z";

	public static void emitCompareClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.referenceComparatorName, compareClassName, compareClassDesc, false);
	}

}

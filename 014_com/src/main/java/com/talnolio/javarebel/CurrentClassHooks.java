/*
 * Name, descriptor and emit-method triples for static methods on the class named by
 * ClassNameConstants.versionResolverName, each emitted as INVOKESTATIC. isCurrentStatic and
 * isCurrentClass are boolean checks on a rebelTypeDescriptor value or a Class. The rest are
 * one-to-one mappings that return the same type they take: objects, rebelTypeDescriptor values or
 * Class references. Every call pops one argument and pushes one result, so it can go right after
 * the value it works on without reordering the stack.
 */
package com.talnolio.javarebel;

public class CurrentClassHooks
{
	public static final String isCurrentStaticName = "isCurrentStatic";

	/**
	 * Pops a rebelTypeDescriptor value and pushes an int 0 or 1, ready for IFEQ via
	 * BytecodeEmitter.emitIfEqZero or IFNE via emitGoto.
	 */
	public static final String isCurrentStaticDesc = "(" + ClassNameConstants.rebelTypeDescriptor + ")Z";

	public static void emitIsCurrentStatic(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, isCurrentStaticName, isCurrentStaticDesc, false);
	}

	public static final String isCurrentClassName = "isCurrentClass";

	public static final String isCurrentClassDesc = "(" + ClassNameConstants.classDescriptor + ")Z";

	public static void emitIsCurrentClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, isCurrentClassName, isCurrentClassDesc, false);
	}

	public static final String getCurrentInstanceName = "getCurrentInstance";

	/**
	 * Object in, Object out; the result has only the objectDescriptor static type, so it needs a
	 * CHECKCAST before use as anything narrower.
	 */
	public static final String getCurrentInstanceDesc =
		"(" + ClassNameConstants.objectDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitGetCurrentInstance(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getCurrentInstanceName, getCurrentInstanceDesc, false);
	}

	public static final String getCurrentVersionName = "getCurrentVersion";

	public static final String getCurrentVersionDesc = "(" + ClassNameConstants.rebelTypeDescriptor + ")"
		+ ClassNameConstants.rebelTypeDescriptor + "";

	public static void emitGetCurrentVersion(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getCurrentVersionName, getCurrentVersionDesc, false);
	}

	public static final String getOriginName = "getOrigin";

	public static final String getOriginDesc =
		"(" + ClassNameConstants.objectDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitGetOrigin(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getOriginName, getOriginDesc, false);
	}

	public static final String getOriginFastName = "getOriginFast";

	/**
	 * Same descriptor as getOriginDesc, so swapping one emit method for the other keeps the stack
	 * valid.
	 */
	public static final String getOriginFastDesc =
		"(" + ClassNameConstants.objectDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitGetOriginFast(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getOriginFastName, getOriginFastDesc, false);
	}

	public static final String getPreviousObjectName = "getPreviousObject";

	/**
	 * Same shape as getCurrentVersionDesc: one rebelTypeDescriptor value in, one out.
	 */
	public static final String getPreviousObjectDesc = "(" + ClassNameConstants.rebelTypeDescriptor + ")"
		+ ClassNameConstants.rebelTypeDescriptor + "";

	public static void emitGetPreviousObject(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getPreviousObjectName, getPreviousObjectDesc, false);
	}

	public static final String getCurrentClassName = "getCurrentClass";

	/**
	 * Class in, Class out, the same descriptor as getOriginClassDesc.
	 */
	public static final String getCurrentClassDesc = "(" + ClassNameConstants.classDescriptor + ")"
		+ ClassNameConstants.classDescriptor + "";

	public static void emitGetCurrentClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getCurrentClassName, getCurrentClassDesc, false);
	}

	public static final String getOriginClassName = "getOriginClass";

	public static final String getOriginClassDesc =
		"(" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.classDescriptor + "";

	public static void emitGetOriginClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.versionResolverName, getOriginClassName, getOriginClassDesc, false);
	}
}

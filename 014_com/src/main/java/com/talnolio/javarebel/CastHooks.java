/*
 * Name, descriptor and emit-method triples for static methods on the class named by
 * ClassNameConstants.objectConverterName. Each emit method writes an INVOKESTATIC with the
 * matching name and descriptor. Five targets take an object and a Class and return an object.
 * convertClass and the newest-matching variant map a Class through another Class.
 * checkClassCastException takes a Class and an object and returns nothing. The caller pushes the
 * arguments in descriptor order before calling an emit method.
 */
package com.talnolio.javarebel;

public class CastHooks
{
	public static final String convertForCastInternalName = "convertForCastInternal";

	/**
	 * The object comes first and then the Class, so the object must be pushed before the class
	 * constant, for example before BytecodeEmitter.pushClassConstant.
	 */
	public static final String convertForCastInternalDesc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConvertForCastInternal(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertForCastInternalName, convertForCastInternalDesc, false);
	}

	public static final String convertForCastName = "convertForCast";

	/**
	 * Same descriptor as convertForCastInternalDesc, so only the name distinguishes the call.
	 */
	public static final String convertForCastDesc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConvertForCast(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertForCastName, convertForCastDesc, false);
	}

	public static final String convertForInstanceOfName = "convertForInstanceOf";

	/**
	 * Returns an object, not a boolean, even though it carries the instanceof name.
	 */
	public static final String convertForInstanceOfDesc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConvertForInstanceOf(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertForInstanceOfName, convertForInstanceOfDesc, false);
	}

	public static final String convertArgumentName = "convertArgument";

	public static final String convertArgumentDesc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConvertArgument(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertArgumentName, convertArgumentDesc, false);
	}

	public static final String convertToNextClassName = "convertToNextClass";

	public static final String convertToNextClassDesc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConvertToNextClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertToNextClassName, convertToNextClassDesc, false);
	}

	public static final String convertClassName = "convertClass";

	/**
	 * Both arguments and the result are Class references.
	 */
	public static final String convertClassDesc =
		"(" + ClassNameConstants.classDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.classDescriptor + "";

	public static void emitConvertClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertClassName, convertClassDesc, false);
	}

	/**
	 * The string value, not the Java field name, is what the target method must be declared with,
	 * because the JVM links by this string.
	 */
	public static final String convertToNewestMatchingClassName = "convertToNewestMachingClass";

	public static final String convertToNewestMatchingClassDesc =
		"(" + ClassNameConstants.classDescriptor + "" + ClassNameConstants.classDescriptor + ")" + ClassNameConstants.classDescriptor + "";

	public static void emitConvertToNewestMatchingClass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, convertToNewestMatchingClassName, convertToNewestMatchingClassDesc, false);
	}

	public static final String checkClassCastExceptionName = "checkClassCastException";

	/**
	 * Reverses the order used above: the Class comes first and the object second, and nothing is
	 * pushed back.
	 */
	public static final String checkClassCastExceptionDesc =
		"(" + ClassNameConstants.classDescriptor + "" + ClassNameConstants.objectDescriptor + ")V";

	public static void emitCheckClassCastException(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.objectConverterName, checkClassCastExceptionName, checkClassCastExceptionDesc, false);
	}
}

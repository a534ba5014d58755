/*
 * Name, descriptor and emit-method triples for static methods on the class named by
 * ClassNameConstants.reflectionForwarderName, each emitted as INVOKESTATIC. Six invoke calls start
 * with a metaObjectFactoryDescriptor value, an int and a rebelTypeDescriptor value. They then take
 * no argument, a single Object with its Class, or an Object array with a Class array. The three
 * invokeWith variants also take a String and a trailing Class and return an Object; the three
 * invokeNewConstructor variants return nothing. The other calls take reflective accessors or
 * members with an Object array of arguments, test an object against the marker from
 * getNoForwardingObject, or act on a Class.
 */
package com.talnolio.javarebel;

public class InvocationHooks
{
	public static final String getNoForwardingObjectName = "getNoForwardingObject";

	/**
	 * Takes no arguments and pushes one object; isNoForwarding below takes an object of that type.
	 */
	public static final String getNoForwardingObjectDesc = "()" + ClassNameConstants.objectDescriptor + "";

	public static void emitGetNoForwardingObject(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName,
			getNoForwardingObjectName, getNoForwardingObjectDesc, false);
	}

	public static final String isNoForwardingName = "isNoForwarding";

	public static final String isNoForwardingDesc = "(" + ClassNameConstants.objectDescriptor + ")Z";

	public static void emitIsNoForwarding(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, isNoForwardingName, isNoForwardingDesc, false);
	}

	public static final String invokeWithNoParamsName = "invokeWithNoParams";

	/**
	 * Stack order is the metaObjectFactoryDescriptor value, an int, the rebelTypeDescriptor value,
	 * a String, then a Class on top.
	 */
	public static final String invokeWithNoParamsDesc = "(" + ClassNameConstants.metaObjectFactoryDescriptor + "I"
		+ ClassNameConstants.rebelTypeDescriptor + "" + ClassNameConstants.stringDescriptor + ""
		+ ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitInvokeWithNoParams(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeWithNoParamsName,
			invokeWithNoParamsDesc, false);
	}

	public static final String invokeWithOneParamName = "invokeWithOneParam";

	/**
	 * Adds one Object after the rebelTypeDescriptor value and a second Class after the first, so
	 * the order runs factory, int, rebelType value, Object, String, Class, Class.
	 */
	public static final String invokeWithOneParamDesc = "(" + ClassNameConstants.metaObjectFactoryDescriptor + "I"
		+ ClassNameConstants.rebelTypeDescriptor + "" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.stringDescriptor + "" + ClassNameConstants.classDescriptor + ""
		+ ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitInvokeWithOneParam(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeWithOneParamName,
			invokeWithOneParamDesc, false);
	}

	public static final String invokeWithParams2Name = "invokeWithParams2";

	/**
	 * The two arrays take the place of the single argument and its Class. The caller must build
	 * both arrays on the stack before the call, and the descriptor does not tie their lengths
	 * together.
	 */
	public static final String invokeWithParams2Desc = "(" + ClassNameConstants.metaObjectFactoryDescriptor + "I"
		+ ClassNameConstants.rebelTypeDescriptor + "[" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.stringDescriptor + "[" + ClassNameConstants.classDescriptor + ""
		+ ClassNameConstants.classDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitInvokeWithParams2(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeWithParams2Name,
			invokeWithParams2Desc, false);
	}

	public static final String getConAccessorWithParamsName = "getConAccessorWithParams";

	public static final String getConAccessorWithParamsDesc =
		"(" + ClassNameConstants.classDescriptor + "[" + ClassNameConstants.classDescriptor + ")"
			+ ClassNameConstants.constructorAccessorDescriptor + "";

	public static void emitGetConAccessorWithParams(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName,
			getConAccessorWithParamsName, getConAccessorWithParamsDesc, false);
	}

	public static final String invokeNewConstructorNoParamsName = "invokeNewConstructorNoParams";

	/**
	 * Shares the three leading parameters of the invokeWith calls but returns void, so nothing is
	 * left on the stack afterwards.
	 */
	public static final String invokeNewConstructorNoParamsDesc = "(" + ClassNameConstants.metaObjectFactoryDescriptor
		+ "I" + ClassNameConstants.rebelTypeDescriptor + ")V";

	public static void emitInvokeNewConstructorNoParams(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeNewConstructorNoParamsName,
			invokeNewConstructorNoParamsDesc, false);
	}

	public static final String invokeNewConstructorOneParamName = "invokeNewConstructorOneParam";

	/**
	 * One Object and its Class follow the common three parameters.
	 */
	public static final String invokeNewConstructorOneParamDesc = "(" + ClassNameConstants.metaObjectFactoryDescriptor
		+ "I" + ClassNameConstants.rebelTypeDescriptor + "" + ClassNameConstants.objectDescriptor
		+ "" + ClassNameConstants.classDescriptor + ")V";

	public static void emitInvokeNewConstructorOneParam(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeNewConstructorOneParamName,
			invokeNewConstructorOneParamDesc, false);
	}

	public static final String invokeNewConstructorName = "invokeNewConstructor";

	/**
	 * Array form of the constructor call: an Object array then a Class array after the common
	 * three parameters.
	 */
	public static final String invokeNewConstructorDesc = "(" + ClassNameConstants.metaObjectFactoryDescriptor + "I"
		+ ClassNameConstants.rebelTypeDescriptor + "[" + ClassNameConstants.objectDescriptor + "["
		+ ClassNameConstants.classDescriptor + ")V";

	public static void emitInvokeNewConstructor(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, invokeNewConstructorName,
			invokeNewConstructorDesc, false);
	}

	public static final String constructorNewInstanceName = "constructorNewInstance";

	/**
	 * Accessor, argument array, Constructor, in that order, returning the new object as an Object.
	 */
	public static final String constructorNewInstanceDesc = "(" + ClassNameConstants.constructorAccessorDescriptor
		+ "[" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.constructorDescriptor
		+ ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitConstructorNewInstance(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, constructorNewInstanceName,
			constructorNewInstanceDesc, false);
	}

	/**
	 * Same method name as constructorNewInstanceName. The JVM resolves the two overloads by
	 * descriptor, and this one adds a trailing Z, a boolean pushed as int 0 or 1.
	 */
	public static final String constructorNewInstanceWithFlagName = "constructorNewInstance";

	public static final String constructorNewInstanceWithFlagDesc = "("
		+ ClassNameConstants.constructorAccessorDescriptor + "[" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.constructorDescriptor + "Z)" + ClassNameConstants.objectDescriptor + "";

	public static void emitConstructorNewInstanceWithFlag(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, constructorNewInstanceWithFlagName,
			constructorNewInstanceWithFlagDesc, false);
	}

	public static final String methodInvokeDirectName = "methodInvokeDirect";

	/**
	 * Method, receiver, argument array: the stack order of a virtual Method.invoke call, with the
	 * Method moved from receiver to first parameter.
	 */
	public static final String methodInvokeDirectDesc = "(" + ClassNameConstants.methodDescriptor + ""
		+ ClassNameConstants.objectDescriptor + "[" + ClassNameConstants.objectDescriptor + ")"
		+ ClassNameConstants.objectDescriptor + "";

	public static void emitMethodInvokeDirect(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, methodInvokeDirectName,
			methodInvokeDirectDesc, false);
	}

	public static final String methodInvokeName = "methodInvoke";

	/**
	 * Unlike methodInvokeDirectDesc, this starts with a methodAccessorDescriptor value and takes
	 * the Method last.
	 */
	public static final String methodInvokeDesc = "(" + ClassNameConstants.methodAccessorDescriptor + ""
		+ ClassNameConstants.objectDescriptor + "[" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.methodDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitMethodInvoke(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, methodInvokeName,
			methodInvokeDesc, false);
	}

	public static final String ensureInitializedName = "ensureInitialized";

	/**
	 * Pops one Class and returns nothing.
	 */
	public static final String ensureInitializedDesc = "(" + ClassNameConstants.classDescriptor + ")V";

	public static void emitEnsureInitialized(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reflectionForwarderName, ensureInitializedName,
			ensureInitializedDesc, false);
	}
}

/*
 * Name, descriptor and emit-method triples for static methods on the class named by
 * ClassNameConstants.classHelperName, each emitted as INVOKESTATIC. Most descriptors take, as
 * their first parameter, the Class that a java.lang.Class instance method would be called on,
 * followed by that method's own parameters. That puts the operands in the same stack layout as the
 * virtual call on Class. getOriginClassLoader, forName and getTypeSignature do not follow this
 * pattern.
 */
package com.talnolio.javarebel;

public class ClassHooks
{
	public static final String isAssignableFromName = "isAssignableFrom";

	/**
	 * Class receiver first, then the Class argument, matching the stack layout of
	 * Class.isAssignableFrom; pushes 0 or 1.
	 */
	public static final String isAssignableFromDesc = "(" + ClassNameConstants.classDescriptor + ""
		+ ClassNameConstants.classDescriptor + ")Z";

	public static void emitIsAssignableFrom(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, isAssignableFromName, isAssignableFromDesc, false);
	}

	public static final String castName = "cast";

	/**
	 * Class then object; the returned Object needs a CHECKCAST before it can be used as a narrower
	 * type.
	 */
	public static final String castDesc = "(" + ClassNameConstants.classDescriptor + ""
		+ ClassNameConstants.objectDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

	public static void emitCast(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, castName, castDesc, false);
	}

	public static final String getClassLoaderName = "getClassLoader";

	public static final String getClassLoaderDesc = "(" + ClassNameConstants.classDescriptor + ")"
		+ ClassNameConstants.classLoaderDescriptor + "";

	public static void emitGetClassLoader(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, getClassLoaderName, getClassLoaderDesc, false);
	}

	public static final String getOriginClassLoaderName = "getOriginClassLoader";

	/**
	 * Takes and returns a ClassLoader rather than a Class, so it accepts the result that
	 * emitGetClassLoader leaves on the stack.
	 */
	public static final String getOriginClassLoaderDesc = "(" + ClassNameConstants.classLoaderDescriptor + ")"
		+ ClassNameConstants.classLoaderDescriptor + "";

	public static void emitGetOriginClassLoader(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName,
			getOriginClassLoaderName, getOriginClassLoaderDesc, false);
	}

	public static final String isInstanceName = "isInstance";

	/**
	 * Same operand shape as Class.isInstance and BytecodeEmitter.callIsInstance, but as a static
	 * call on the helper class instead of a virtual call on Class.
	 */
	public static final String isInstanceDesc = "(" + ClassNameConstants.classDescriptor + ""
		+ ClassNameConstants.objectDescriptor + ")Z";

	public static void emitIsInstance(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, isInstanceName, isInstanceDesc, false);
	}

	public static final String getSuperclassName = "getSuperclass";

	public static final String getSuperclassDesc = "(" + ClassNameConstants.classDescriptor + ")"
		+ ClassNameConstants.classDescriptor + "";

	public static void emitGetSuperclass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, getSuperclassName, getSuperclassDesc, false);
	}

	public static final String getGenericSuperclassName = "getGenericSuperclass";

	/**
	 * Returns the typeDescriptor type, not a Class.
	 */
	public static final String getGenericSuperclassDesc = "(" + ClassNameConstants.classDescriptor + ")"
		+ ClassNameConstants.typeDescriptor + "";

	public static void emitGetGenericSuperclass(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, getGenericSuperclassName, getGenericSuperclassDesc, false);
	}

	public static final String forNameName = "forName";

	/**
	 * String name, boolean initialize flag pushed as int 0 or 1, and ClassLoader: the same
	 * parameters as the three-argument Class.forName.
	 */
	public static final String forNameDesc = "(" + ClassNameConstants.stringDescriptor + "Z"
		+ ClassNameConstants.classLoaderDescriptor + ")" + ClassNameConstants.classDescriptor + "";

	public static void emitForName(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, forNameName, forNameDesc, false);
	}

	public static final String getNameName = "getName";

	public static final String getNameDesc = "(" + ClassNameConstants.classDescriptor + ")"
		+ ClassNameConstants.stringDescriptor + "";

	public static void emitGetName(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, getNameName, getNameDesc, false);
	}

	public static final String getTypeSignatureName = "getTypeSignature";

	/**
	 * A String followed by an array of Class, returning a String; the array must already be built
	 * on the stack.
	 */
	public static final String getTypeSignatureDesc = "(" + ClassNameConstants.stringDescriptor + "["
		+ ClassNameConstants.classDescriptor + ")" + ClassNameConstants.stringDescriptor + "";

	public static void emitGetTypeSignature(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.classHelperName, getTypeSignatureName, getTypeSignatureDesc, false);
	}

}

/*
 * Emits INVOKESTATIC calls to methods on the class named by ClassNameConstants.reloadFiltersName.
 * Apart from isJaveleonMember and filterProperties, each filter takes an array of one reflective
 * type and returns an array of the same type. Such a call can therefore go directly after code
 * that leaves that array on the stack, and its result takes the array's place.
 */
package com.talnolio.javarebel;

public class ReloadFilterHooks
{
	public static final String isJaveleonMemberName = "isJaveleonMember";

	/**
	 * Takes a String then an int, and pushes a boolean as 0 or 1.
	 */
	public static final String isJaveleonMemberDesc = "(" + ClassNameConstants.stringDescriptor + "I)Z";

	public static void emitIsJaveleonMember(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, isJaveleonMemberName, isJaveleonMemberDesc, false);
	}

	public static final String filterReloadFieldsName = "filterReloadFields";

	/**
	 * An array of the fieldDescriptor type in, an array of the same type out.
	 */
	public static final String filterReloadFieldsDesc = "([" + ClassNameConstants.fieldDescriptor + ")["
		+ ClassNameConstants.fieldDescriptor + "";

	public static void emitFilterReloadFields(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterReloadFieldsName, filterReloadFieldsDesc, false);
	}

	public static final String filterReloadMethodsName = "filterReloadMethods";

	/**
	 * The same shape as filterReloadFieldsDesc, with methodDescriptor elements.
	 */
	public static final String filterReloadMethodsDesc = "([" + ClassNameConstants.methodDescriptor + ")["
		+ ClassNameConstants.methodDescriptor + "";

	public static void emitFilterReloadMethods(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterReloadMethodsName, filterReloadMethodsDesc, false);
	}

	public static final String filterPropertiesName = "filterProperties";

	/**
	 * A plain objectDescriptor value in and out rather than an array, unlike the other filters.
	 */
	public static final String filterPropertiesDesc = "(" + ClassNameConstants.objectDescriptor + ")"
		+ ClassNameConstants.objectDescriptor + "";

	public static void emitFilterProperties(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterPropertiesName, filterPropertiesDesc, false);
	}

	public static final String filterInterfacesName = "filterInterfaces";

	/**
	 * Class array in and out, the same type that Class.getInterfaces returns.
	 */
	public static final String filterInterfacesDesc = "([" + ClassNameConstants.classDescriptor + ")["
		+ ClassNameConstants.classDescriptor + "";

	public static void emitFilterInterfaces(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterInterfacesName, filterInterfacesDesc, false);
	}

	public static final String filterAnnotationsName = "filterAnnotations";

	/**
	 * An array of the annotationDescriptor type in, an array of the same type out.
	 */
	public static final String filterAnnotationsDesc = "([" + ClassNameConstants.annotationDescriptor + ")["
		+ ClassNameConstants.annotationDescriptor + "";

	public static void emitFilterAnnotations(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterAnnotationsName, filterAnnotationsDesc, false);
	}

	public static final String filterConstructorsName = "filterConstructors";

	/**
	 * An array of the constructorDescriptor type in, an array of the same type out.
	 */
	public static final String filterConstructorsDesc = "([" + ClassNameConstants.constructorDescriptor + ")["
		+ ClassNameConstants.constructorDescriptor + "";

	public static void emitFilterConstructors(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.reloadFiltersName, filterConstructorsName, filterConstructorsDesc, false);
	}

}

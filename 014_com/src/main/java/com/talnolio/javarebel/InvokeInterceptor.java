/*
 * Decides for each method whether to keep the delegate visitor, replace the body with a generated
 * getter or setter dispatch, or wrap it in ReloadingMethodWrapper. Only non-native public or
 * protected instance methods that pass every exclusion are wrapped. In the class named by
 * ClassNameConstants.objectName, toString is the only method wrapped. Dispatch methods are found
 * by name prefix, and their target name and type come from the method name and descriptor.
 */
package com.talnolio.javarebel;

public final class InvokeInterceptor extends ClassAdapter {

	private final String className;
	private final boolean isObjectRoot;
	private final boolean isEnum;	

	public InvokeInterceptor(ClassVisitor v, String className) {
		super(v);
		this.className = className;
		this.isEnum = className.equals(ClassNameConstants.enumName);
		this.isObjectRoot = className.equals(ClassNameConstants.objectName);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		boolean objectMethodCheck = isObjectRoot && !name.equals("toString");

		if ( (name.startsWith("_jr$") ) ) {

			if (name.startsWith("_jr$ig$")) {
				// The target name is the text after the last '$', so _jr$ig$count gives count. The
				// type is the getter's return type.
				String dispatchName = name.substring(name.lastIndexOf('$') + 1, name.length());
				String dispatchDesc = TypeDescriptor.getReturnType(desc).getDescriptor();
				return emitIgDispatch(mv, access, className, dispatchName, dispatchDesc);
			}

			if (name.startsWith("_jr$ip$")) {
				String dispatchName = name.substring(name.lastIndexOf('$') + 1, name.length());
				// For setters, the value type is the second parameter, at index 1 of the argument
				// list.
				String dispatchDesc = TypeDescriptor.getArgumentTypes(desc)[1].getDescriptor();
				return emitIpDispatch(mv, access, className, dispatchName, dispatchDesc);
			}
		}

		if (AccessFlags.isNative(access)) {
			return mv;
		}

		// Synthetic methods with these prefixes keep their code, except javeleon$$clearCache,
		// which continues to the later checks.
		if ((name.startsWith("javeleon$$") || name.startsWith("_jr$")) && !(name.equals("javeleon$$clearCache")) && AccessFlags.hasFlag(access, 0x1000)) { // ACC_SYNTHETIC
			return mv;
		}

		if (name.equals("<init>") && desc.equals("(" + ClassNameConstants.rebelTypeDescriptor + ")V")) {
			return mv;
		}

		if ((isEnum && (name.equals("ordinal") || name.equals("name")))
				|| (isObjectRoot && (name.equals("equals") || name.equals("finalize")))) {
			return mv;
		}

		if (name.equals("finalize") && desc.equals("()V")) {
			return mv;
		}

		if (name.equals("<init>")) {
			return mv;
		}

		if (AccessFlags.isStatic(access) || "<clinit>".equals(name)) {
			return mv;
		}

		// only public and protected instance methods get wrapped
		if (!AccessFlags.isPublic(access) && !AccessFlags.isProtected(access)) {
			return mv;
		}

		if (!objectMethodCheck) {
			mv = new ReloadingMethodWrapper(mv, access, name, desc, signature, exceptions, className);
		}

		return mv;
	}

	private MethodVisitor emitIgDispatch(MethodVisitor mv, int access, String className, String name, String desc) {
		mv.visitCode();
		ProxyMethodEmitter.emitAccessorBody(mv, access, className, name, desc, false);
		mv.visitEnd();
		return null;
	}
	
	private MethodVisitor emitIpDispatch(MethodVisitor mv, int access, String className, String name, String desc) {
		mv.visitCode();
		ProxyMethodEmitter.emitSetterBody(mv, access, className, name, desc, false);
		mv.visitEnd();
		return null;
	}

}

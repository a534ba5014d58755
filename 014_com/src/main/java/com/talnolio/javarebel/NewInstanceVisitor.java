/*
 * Wraps every method named newInstance, whatever its descriptor, so its ConstructorAccessor calls
 * go through the constructor hook; other methods are unchanged.
 */
package com.talnolio.javarebel;

/**
 * Hooks the newInstance methods.
 */
public class NewInstanceVisitor extends ClassReloadAdapter {

	public NewInstanceVisitor(String version, ClassVisitor cv, ClassLoader loader) {
		super(version, cv, loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (name.equals("newInstance")) {
			mv = new NewInstanceMethodVisitor(this, mv);
		}
		return mv;
	}
}

/*
 * Wraps every method named resolveClass so that a current-class lookup is emitted before each
 * ARETURN; other methods pass through. Overloads are matched by name only.
 */
package com.talnolio.javarebel;

/**
 * Hooks the resolveClass methods.
 */
public class ResolveClassVisitor extends ClassReloadAdapter {

	public ResolveClassVisitor(ClassVisitor cv, String version, ClassLoader loader) {
		super(version, cv, loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (name.equals("resolveClass")) {
			mv = new ResolveClassMethodVisitor(this, mv);
		}
		return mv;
	}
}

/*
 * Chooses a method wrapper by name alone: invoke, getModifiers and equals each get their own
 * visitor, and every other method passes through. Descriptors are not checked, so every overload
 * of those names is wrapped.
 */
package com.talnolio.javarebel;

/**
 * Hooks the invoke, getModifiers and equals methods.
 */
public class MethodReflectionVisitor extends ClassReloadAdapter {

	public MethodReflectionVisitor(String version, ClassVisitor cv, ClassLoader loader) {
		super(version, cv, loader);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (name.equals("invoke")) {
			mv = new InvokeMethodVisitor(this, mv);
		}
		else if (name.equals("getModifiers")) {
			mv = new GetModifiersMethodVisitor(this, mv);
		}
		else if (name.equals("equals")) {
			mv = new EqualsMethodVisitor(this, mv);
		}
		return mv;
	}
}

/*
 * Passes every method through unchanged except setAccessible0(AccessibleObject, boolean), whose
 * visitor is wrapped in a SetAccessibleMethodVisitor that prepends its guard to the original body.
 */
package com.talnolio.javarebel;

/**
 * Wraps setAccessible0 with a check for managed class members.
 */
public class ReflectionAccessClassVisitor extends ClassAdapter implements Opcodes {

	public ReflectionAccessClassVisitor(ClassVisitor cv) {
		super(cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (name.equals("setAccessible0") && desc.equals("(Ljava/lang/reflect/AccessibleObject;Z)V")) {
			return new SetAccessibleMethodVisitor(mv);
		}
		return mv;
	}
}

/*
 * Wraps each method's visitor in SignatureSanitizingMethodVisitor. A method whose delegate visitor
 * is null gets null back, so its body is skipped.
 */
package com.talnolio.javarebel;

public class SignatureSanitizingClassVisitor extends DelegatingClassVisitor implements Opcodes {

	public SignatureSanitizingClassVisitor(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return null;
		}
		return new SignatureSanitizingMethodVisitor(mv);
	}

}

/*
 * Passes local variable entries through unchanged, except that a generic signature containing '!'
 * is replaced by null; the name, descriptor, range and index are kept.
 */
package com.talnolio.javarebel;

class SignatureSanitizingMethodVisitor extends DelegatingMethodVisitor implements Opcodes {

	public SignatureSanitizingMethodVisitor(MethodVisitor mv) {
		super(mv);
	}

	@Override
	public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		if (signature != null && signature.contains("!")) {
			signature = null;
		}
		super.visitLocalVariable(name, desc, signature, start, end, index);
	}
}

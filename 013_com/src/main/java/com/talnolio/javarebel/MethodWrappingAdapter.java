/*
 * Passes class visiting through unchanged, except that each method's code visitor is wrapped in a
 * MethodAccessRewriter given that method's name and descriptor.
 */
package com.talnolio.javarebel;

public class MethodWrappingAdapter extends ForwardingClassVisitor implements Opcodes {
	public MethodWrappingAdapter(ClassVisitor cv) {
		super(cv);
	}

	public CodeVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		CodeVisitor original = super.visitMethod(access, name, desc, signature, exceptions);
		return new MethodAccessRewriter(original, name, desc);
	}
}

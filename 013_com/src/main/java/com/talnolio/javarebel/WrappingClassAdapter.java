/*
 * Class visitor that passes each class through unchanged, except that every method's code sink is
 * wrapped in a ReflectionRewriter given the method's name and descriptor.
 */
package com.talnolio.javarebel;

public class WrappingClassAdapter extends ForwardingClassVisitor implements Opcodes {

	public WrappingClassAdapter(ClassSink cn) {
		super(cn);
	}

	public CodeSink visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		CodeSink original = super.visitMethod(access, name, desc, signature, exceptions);
		return new ReflectionRewriter(original, name, desc);
	}
}

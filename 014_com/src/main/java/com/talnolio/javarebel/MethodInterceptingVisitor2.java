package com.talnolio.javarebel;

/**
 * Wraps every visited method with a {@link JSRInlinerAdapter}.
 */
final class MethodInterceptingVisitor2 extends ClassAdapter {

	MethodInterceptingVisitor2(ClassVisitor cv) {
		super(cv);
	}

	/**
	 * Every method, whatever its access or name, passes through a JSRInlinerAdapter before
	 * reaching the downstream visitor.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
		methodVisitor = new JSRInlinerAdapter(methodVisitor, access, name, desc, signature, exceptions);

		return methodVisitor;
	}
}

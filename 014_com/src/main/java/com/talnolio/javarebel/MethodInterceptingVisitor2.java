package com.talnolio.javarebel;

/**
 * Wraps every visited method with a {@link Java6CompatMethodVisitor} (the JSR inliner).
 */
final class MethodInterceptingVisitor2 extends ClassAdapter {

	MethodInterceptingVisitor2(ClassVisitor cv) {
		super(cv);
	}

	/**
	 * Every method, whatever its access or name, passes through the JSR inliner before
	 * reaching the downstream visitor.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
		methodVisitor = new Java6CompatMethodVisitor(methodVisitor, access, name, desc, signature, exceptions);

		return methodVisitor;
	}
}

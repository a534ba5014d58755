package com.talnolio.javarebel;

/**
 * Wraps each PropertyResourceBundle(InputStream) constructor call with
 * BundleContext.setContext/clearContext. The context is cleared on both normal and exceptional
 * exit.
 */
class BundleMethodVisitor extends DelegatingMethodVisitor implements Opcodes {
	
	private Label startLabel = new Label();
	private Label endLabel = new Label();
	private Label skipLabel = new Label();

	public BundleMethodVisitor(MethodVisitor mv) {
		super(mv);
	}
	
	@Override
	public void visitEnd() {
		super.visitEnd();
		// Registered at the end, once all three labels are placed. A null type catches every
		// throwable.
		mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (opcode == INVOKESPECIAL /* invokespecial */ &&
				"java/util/PropertyResourceBundle".equals(owner) &&
				"<init>".equals(name) &&
				"(Ljava/io/InputStream;)V".equals(desc)) {

			mv.visitLabel(startLabel);
			// Values are pushed in setContext's parameter order. The slot numbers assume the local
			// layout of the instrumented method.
			mv.visitVarInsn(ALOAD, 4); // object instance
			mv.visitVarInsn(ALOAD, 1); // classLoader
			mv.visitVarInsn(ALOAD, 2); // bundleName
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V", false);
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			// The normal path jumps over the handler.
			mv.visitJumpInsn(GOTO, skipLabel); // goto
			// The handler runs with the thrown object on the stack, clears the context, then
			// rethrows it.
			mv.visitLabel(endLabel);
			mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
			mv.visitInsn(ATHROW); // athrow
			mv.visitLabel(skipLabel);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}
}

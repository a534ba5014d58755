package com.talnolio.javarebel;

class ClinitGuardMethodVisitor extends DelegatingMethodVisitor {

	private final MethodVisitor delegate;
	private final boolean isStaticInit;
	private final String errorMessage;
	/**
	 * Set only for methods with code, so abstract and native methods stay without a body.
	 */
	private boolean codeVisited;

	public ClinitGuardMethodVisitor(MethodVisitor delegate, boolean isStaticInit, String errorMessage) {
		// no delegate in the parent, so all original instructions are dropped
		super(null);
		this.delegate = delegate;
		this.isStaticInit = isStaticInit;
		this.errorMessage = errorMessage;
	}

	@Override
	public void visitCode() {
		delegate.visitCode();
		codeVisited = true;
	}

	@Override
	public void visitEnd() {
		delegate.visitEnd();
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// The replacement body goes in here, before the maxs are forwarded, since no instruction may
		// follow them. The static initializer becomes a bare RETURN, so class initialization succeeds
		// and only calls to methods fail.
		if (isStaticInit) {
			delegate.visitInsn(Opcodes.RETURN);
		} else if (codeVisited) {
			delegate.visitTypeInsn(Opcodes.NEW, "java/lang/Error");
			delegate.visitInsn(Opcodes.DUP);
			delegate.visitLdcInsn(errorMessage);
			delegate.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Error", "<init>", "(Ljava/lang/String;)V", false);
			delegate.visitInsn(Opcodes.ATHROW);
		}
		// The throw sequence needs three stack slots: NEW, DUP and the message string.
		delegate.visitMaxs(Math.max(maxStack, 3), maxLocals);
	}

}

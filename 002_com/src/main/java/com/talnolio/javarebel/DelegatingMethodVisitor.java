package com.talnolio.javarebel;

/** Method visitor bound to the ASM 9 API that delegates to the given visitor. */
public class DelegatingMethodVisitor extends MethodVisitor {
	/** The visitor given to the constructor; subclasses that buffer the body read it back. */
	protected final MethodVisitor delegate;

	/**
	 * mv may be null; ClinitGuardMethodVisitor relies on this to drop the original code.
	 */
	public DelegatingMethodVisitor(MethodVisitor mv) {
		super(Opcodes.ASM9, mv);
		this.delegate = mv;
	}

	@Override
	public void visitEnd() {
		finishMethod();
	}

	/**
	 * Passes the end of the method on to the delegate. Subclasses that buffer the body override it,
	 * call super first, and then emit the buffered code.
	 */
	public void finishMethod() {
		super.visitEnd();
	}
}

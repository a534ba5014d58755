package com.talnolio.javarebel;

/** Class visitor bound to the ASM 9 API that delegates to the given visitor. */
public class DelegatingClassVisitor extends ClassVisitor {
	/** The visitor given to the constructor. */
	protected final ClassVisitor delegate;

	/**
	 * cv may be null, in which case the ASM base class drops every call.
	 */
	public DelegatingClassVisitor(ClassVisitor cv) {
		super(Opcodes.ASM9, cv);
		this.delegate = cv;
	}
}

package com.talnolio.javarebel;

/** Method visitor bound to the ASM 9 API that delegates to the given visitor. */
public class DelegatingMethodVisitor extends MethodVisitor {
	/**
	 * mv may be null; ClinitGuardMethodVisitor relies on this to drop the original code.
	 */
	public DelegatingMethodVisitor(MethodVisitor mv) {
		super(Opcodes.ASM9, mv);
	}
}

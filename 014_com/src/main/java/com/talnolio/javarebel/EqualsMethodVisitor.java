/*
 * Rewrites jump instructions in the wrapped method: BytecodeRewriter may emit a replacement for a
 * reference-comparison jump, and otherwise the jump is copied unchanged.
 */
package com.talnolio.javarebel;

class EqualsMethodVisitor extends ExitAwareMethodAdapter {
	final MethodReflectionVisitor owner;

	EqualsMethodVisitor(MethodReflectionVisitor classVisitor, MethodVisitor mv) {
		super(mv);
		this.owner = classVisitor;
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		// keep the jump unless the rewriter replaced it
		if (!BytecodeRewriter.rewriteReferenceJump(mv, opcode, label)) {
			super.visitJumpInsn(opcode, label);
		}
	}
}

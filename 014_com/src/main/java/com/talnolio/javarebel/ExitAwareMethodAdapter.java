/*
 * Method visitor base that forwards every event to the wrapped visitor and offers three empty
 * hooks for subclasses. onCodeStart runs right after the code begins, onExitInsn runs just before
 * each listed return or throw opcode is forwarded, and onBeforeMaxs runs just before the max sizes
 * are forwarded.
 */
package com.talnolio.javarebel;

public class ExitAwareMethodAdapter extends DelegatingMethodVisitor {
	public ExitAwareMethodAdapter(MethodVisitor mv) {
		super(mv);
	}

	@Override
	public void visitInsn(int opcode) {
		switch (opcode) {
			case Opcodes.IRETURN:
			case Opcodes.LRETURN:
			case Opcodes.FRETURN:
			case Opcodes.DRETURN:
			case Opcodes.ARETURN:
			case Opcodes.RETURN:
			case Opcodes.ATHROW:
				// No break is needed, because every opcode is forwarded after the switch; the hook
				// can only add code ahead of the exit instruction.
				onExitInsn(opcode);
		}
		super.visitInsn(opcode);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		onCodeStart();
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		onBeforeMaxs();
		super.visitMaxs(maxStack, maxLocals);
	}

	protected void onExitInsn(int opcode) {
	}

	protected void onCodeStart() {
	}

	protected void onBeforeMaxs() {
	}
}

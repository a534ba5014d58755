/*
 * The first label or instruction of the method triggers ensurePrologue. It registers a catch-all
 * block from startLabel to endLabel, runs emitPrologue, and then places startLabel. Each return
 * opcode runs onExit, through handleExit(true), just before the return. visitMaxs places endLabel,
 * which serves as both the end of the range and the handler, and emits the exit code followed by
 * ATHROW as the handler body. prologueNeeded is cleared before emitPrologue runs, so code that a
 * subclass emits through this adapter does not re-enter the prologue. Subclasses implement
 * emitPrologue and may override onExit or handleExit.
 */
package com.talnolio.javarebel;

/**
 * Method visitor that emits a prologue (emitPrologue) right before the first instruction or label of the method
 * and wraps the method body in a catch-all block, so that onExit is called both before a return instruction
 * and before a thrown exception is rethrown.
 */
public abstract class MethodPrologueAdapter extends DelegatingMethodVisitor implements Opcodes {

	/**
	 * Start of the range covered by the catch-all block; it is placed right after the prologue, so
	 * the prologue itself is not covered.
	 */
	private final Label startLabel = new Label();
	/**
	 * Marks both the end of the covered range and the start of its handler.
	 */
	private final Label endLabel = new Label();
	private boolean prologueNeeded = true;

	public MethodPrologueAdapter(MethodVisitor mv) {
		super(mv);
	}

	protected abstract void emitPrologue();
	protected void onExit() { }

	/**
	 * returned is true on a normal return and false on the exception path; the default ignores it.
	 */
	protected void handleExit(boolean returned) {
		onExit();
	}

	private void onReturn() {
		handleExit(true);
	}

	/**
	 * Runs at the handler, with the caught throwable on the stack. The exit code must leave the
	 * throwable on top so that ATHROW can rethrow it.
	 */
	protected void onThrow() {
		handleExit(false);
		mv.visitInsn(ATHROW);
	}

	private void ensurePrologue() {
		if (prologueNeeded) {
			prologueNeeded = false;
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			emitPrologue();
			mv.visitLabel(startLabel);
		}
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		// Any try/catch block arriving after the catch-all has been registered would sit behind it
		// in the table, so this is rejected.
		if (!prologueNeeded) throw new IllegalStateException("visitTryCatchBlock should be called before any instruction or label is visited");
		super.visitTryCatchBlock(start, end, handler, type);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Placed after all of the original code, so the catch-all range covers the entire body.
		mv.visitLabel(endLabel);
		onThrow();
		super.visitMaxs(maxStack, maxLocals);
	}

	@Override
	public void visitLabel(Label label) {
		ensurePrologue();
		super.visitLabel(label);
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		ensurePrologue();
		super.visitFieldInsn(opcode, owner, name, desc);
	}

	@Override
	public void visitIntInsn(int opcode, int operand) {
		ensurePrologue();
		super.visitIntInsn(opcode, operand);
	}

	@Override
	public void visitInsn(int opcode) {
		ensurePrologue();
		// IRETURN through RETURN covers all six return opcodes. The exit code runs with the return
		// value still on the stack.
		if (opcode >= IRETURN && opcode <= RETURN) {
			onReturn();
		}
		super.visitInsn(opcode);
	}

	@Override
	public void visitVarInsn(int opcode, int var) {
		ensurePrologue();
		super.visitVarInsn(opcode, var);
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		ensurePrologue();
		super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		ensurePrologue();
		super.visitJumpInsn(opcode, label);
	}

	@Override
	public void visitLdcInsn(Object cst) {
		ensurePrologue();
		super.visitLdcInsn(cst);
	}

	@Override
	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		ensurePrologue();
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		ensurePrologue();
		super.visitMethodInsn(opcode, owner, name, desc, itf);
	}

	@Override @Deprecated
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		// Only the five-argument form is supported; the four-argument form is rejected here.
		throw new UnsupportedOperationException();
	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		ensurePrologue();
		super.visitMultiANewArrayInsn(desc, dims);
	}

	@Override
	public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		ensurePrologue();
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		ensurePrologue();
		super.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		ensurePrologue();
		super.visitIincInsn(var, increment);
	}
}

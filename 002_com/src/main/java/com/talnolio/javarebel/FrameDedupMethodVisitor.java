/*
 * Drops repeated stack map frames by counting the instructions that pass through to the delegate.
 * A frame is forwarded only if the count has changed since the last forwarded frame. Labels, line
 * numbers and other non-instruction events leave the count unchanged, so two frames separated only
 * by a label count as one position and the second is dropped.
 */
package com.talnolio.javarebel;

class FrameDedupMethodVisitor extends DelegatingMethodVisitor {

	public FrameDedupMethodVisitor(MethodVisitor mv) {
		super(mv);
	}

	/**
	 * Number of instructions forwarded so far in this method.
	 */
	private int instructionCount;
	/**
	 * The count at the last forwarded frame. It starts at -1 so that a frame at count 0 is
	 * forwarded. Example: frames arriving at counts 0, 0 and 3 give forward, drop, forward.
	 */
	private int lastFrameCount = -1;

	// only the first frame visited after an instruction is forwarded
	@Override
	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		if (instructionCount == lastFrameCount) {
			return;
		}
		lastFrameCount = instructionCount;
		super.visitFrame(type, nLocal, local, nStack, stack);
	}

	/**
	 * Each instruction override forwards first and counts afterwards, so a frame that follows this
	 * instruction is compared against the raised count.
	 */
	@Override
	public void visitInsn(int opcode) {
		super.visitInsn(opcode);
		instructionCount++;
	}

	@Override
	public void visitVarInsn(int opcode, int var) {
		super.visitVarInsn(opcode, var);
		instructionCount++;
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		super.visitIincInsn(var, increment);
		instructionCount++;
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		super.visitTypeInsn(opcode, type);
		instructionCount++;
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		super.visitFieldInsn(opcode, owner, name, desc);
		instructionCount++;
	}

	@Override
	@Deprecated
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		// When the API level is ASM5 or higher, this call goes to the superclass. Below ASM5 it is
		// forwarded directly, with itf taken from whether the opcode is INVOKEINTERFACE.
		if (api >= Opcodes.ASM5) {
			super.visitMethodInsn(opcode, owner, name, desc);
		} else {
			forwardMethodInsn(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
		}
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		// DelegatingMethodVisitor fixes the API level at ASM9, so this five-argument form always
		// takes the forwardMethodInsn branch.
		if (api < Opcodes.ASM5) {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		} else {
			forwardMethodInsn(opcode, owner, name, desc, itf);
		}
	}

	private void forwardMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		// forwards straight to the delegate and counts the instruction
		if (mv != null) {
			mv.visitMethodInsn(opcode, owner, name, desc, itf);
		}
		// The count rises even when there is no delegate, so frame filtering keeps following the
		// instruction stream.
		instructionCount++;
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		instructionCount++;
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		super.visitJumpInsn(opcode, label);
		instructionCount++;
	}

	@Override
	public void visitLdcInsn(Object cst) {
		super.visitLdcInsn(cst);
		instructionCount++;
	}

	@Override
	public void visitIntInsn(int opcode, int operand) {
		super.visitIntInsn(opcode, operand);
		instructionCount++;
	}

	@Override
	public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		super.visitTableSwitchInsn(min, max, dflt, labels);
		instructionCount++;
	}

	@Override
	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		super.visitLookupSwitchInsn(dflt, keys, labels);
		instructionCount++;
	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		super.visitMultiANewArrayInsn(desc, dims);
		instructionCount++;
	}
}

/*
 * Holds back a method's instructions in CallSiteRecorder buffers instead of passing them straight
 * to the next visitor. A write to one of the class's own static fields closes the open buffer and
 * queues it as a recorded call site. At every return or throw, each queued buffer is replayed
 * behind a runtime check on its owner, name and descriptor, and is skipped when that check yields
 * zero. The queue, the open buffer and a fallback buffer are shared state across all visit calls.
 */
package com.talnolio.javarebel;

public class ReloadMethodAdapter extends ExitInsnAdapter {

	private ReloadableClassEditor methodInfo;

	ReloadMethodAdapter(MethodVisitor emitter, ReloadableClassEditor methodInfo) {
		super(emitter);
		this.methodInfo = methodInfo;
	}

	@Override
	protected void onCodeVisited() {
		if (methodInfo.hasSuperResolverFlag()) {
			mv.visitLdcInsn(TypeDescriptor.getObjectType(methodInfo.getClassName()));

			// The meta lookup runs only for its effect, since its result is discarded straight
			// away.
			MetaHelper.emitGetMeta(mv);
			// discard the pushed meta
			mv.visitInsn(87);
		}
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name,
			String desc) {
		// Every instruction except a static field write may open a new buffer, while a static
		// field write is appended to the buffer already open.
		CallSiteRecorder recorder = selectRecorder(opcode != 179);
		if ((opcode == 179 || opcode == 178)
				&& owner.equals(methodInfo.getClassName())) {
			recorder.visitFieldInsn(opcode, owner, name, desc);
			// a static field write of this class completes the recorded call site
			if (opcode == 179)
				commitRecorder(owner, name, desc);
		} else {
			recorder.visitFieldInsn(opcode, owner, name, desc);
		}
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		CallSiteRecorder recorder = selectRecorder(opcode == 187);
		recorder.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		CallSiteRecorder recorder = selectRecorder(false);
		recorder.visitIincInsn(var, increment);
	}

	@Override
	public void visitInsn(int opcode) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitInsn(opcode);

		if (opcode == 177 || opcode == 191) {
			// replay each recorded static field write when the runtime check allows it
			for (CallSiteRecorder rc : pendingRecorders) {
				ObjectPusher.pushOwner(mv,
						methodInfo.getClassName());
				BytecodeEmitter.pushString(mv, rc.getName());
				BytecodeEmitter.pushString(mv, rc.getDescriptor());
				FinalFieldHooks.emitIsInterfaceFieldInitNeeded(mv);

				Label skip = new Label();
				// A zero result from the check jumps over the replay, and the frame after skip is
				// needed because skip is a jump target.
				mv.visitJumpInsn(153, skip);
				rc.replay(mv);
				mv.visitLabel(skip);
				FrameUtil.pushEmptyFrame(mv);
			}

			// A throw replays the fallback buffer in place of passing the opcode on, while a
			// return is forwarded through the superclass.
			if (opcode == 191)
				selectRecorder(false).replay(mv);
			else
				super.visitInsn(opcode);
		}
	}

	@Override
	public void visitIntInsn(int opcode, int operand) {
		CallSiteRecorder recorder = selectRecorder(opcode != 188);
		recorder.visitIntInsn(opcode, operand);
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitJumpInsn(opcode, label);
	}

	@Override
	public void visitLdcInsn(Object value) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitLdcInsn(value);
	}

	@Override
	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		CallSiteRecorder recorder = selectRecorder(false);
		recorder.visitLookupSwitchInsn(dflt, keys, labels);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, final String name,
			final String desc, boolean itf) {
		CallSiteRecorder recorder = selectRecorder(opcode == 184);

		recorder.visitMethodInsnWithItf(opcode, owner, name, desc, itf);
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm,
			Object... bsmArgs) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
	}

	@Override
	public void visitUnsupportedInsn(int opcode, String name, String desc,
			String sig) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		CallSiteRecorder recorder = selectRecorder(false);
		recorder.visitMultiANewArrayInsn(desc, dims);
	}

	@Override
	public void visitTableSwitchInsn(int min, int max, Label dflt,
			Label... labels) {
		CallSiteRecorder recorder = selectRecorder(false);
		recorder.visitTableSwitchInsn(min, max, dflt, labels);
	}

	@Override
	public void visitVarInsn(int opcode, int var) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitVarInsn(opcode, var);
	}

	@Override
	public void visitLabel(Label label) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitLabel(label);
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitTryCatchBlock(start, end, handler, type);
	}


	@Override
	public void visitIntLabelInsn(int opcode, Label label) {
		CallSiteRecorder recorder = selectRecorder(false);
		recorder.visitIntLabelInsn(opcode, label);
	}

	@Override
	public void visitFrame(int type, int nLocal, Object[] local, int nStack,
			Object[] stack) {
		CallSiteRecorder recorder = selectRecorder(true);
		recorder.visitFrame(type, nLocal, local, nStack, stack);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Reserves at least three stack slots for the owner and the two strings pushed before each
		// replay check.
		super.visitMaxs(Math.max(maxStack, 3), maxLocals);
	}

	/**
	 * Example: ldc opens buffer R, putstatic on this class appends to R, tags it and queues it,
	 * and the next buffering instruction opens a fresh buffer.
	 */
	private CopiedList<CallSiteRecorder> pendingRecorders = new CopiedList<CallSiteRecorder>();
	private CallSiteRecorder currentRecorder = null;

	/**
	 * Receives instructions that cannot open a buffer while none is open, and is replayed on a
	 * throw.
	 */
	private final CallSiteRecorder defaultRecorder = new CallSiteRecorder(false);

	/**
	 * When reusable is true and no buffer is open, a new reusable buffer is opened. Otherwise the
	 * open buffer is returned, or the fallback one if none is open.
	 */
	private CallSiteRecorder selectRecorder(boolean reusable) {
		if (reusable && (currentRecorder == null || currentRecorder == defaultRecorder))
			currentRecorder = new CallSiteRecorder(false);

		if (currentRecorder == null)
			return defaultRecorder;
		else
			return currentRecorder;
	}

	private void commitRecorder(String owner, String name, String desc) {
		if (currentRecorder != null) {
			currentRecorder.setCallSite(owner, name, desc);
			pendingRecorders.add(currentRecorder);
		}
		// Clearing the open buffer makes the next buffering instruction start a new call site.
		currentRecorder = null;
	}

}

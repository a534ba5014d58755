/*
 * Adds a check on the current instance before the method body runs: when the check yields zero the
 * method returns immediately. Otherwise execution continues at a label that carries a full frame,
 * built by BootstrapArgs from the adapter's name, access and descriptor.
 */
package com.talnolio.javarebel;

public class ReloadGuardAdapter extends ExitAwareMethodAdapter {
	private final int access;
	private final String name;
	private final String desc;

	public ReloadGuardAdapter(MethodVisitor mv, String name, int access, String desc) {
		super(mv);
		this.access = access;
		this.name = name;
		this.desc = desc;
	}

	@Override
	public void visitCode() {
		Label defined = new Label();

		super.visitCode();

		// return early unless this instance is current
		BytecodeEmitter.pushThis(mv);
		ReloadHookEmitter.invokeIsCurrent(mv);
		mv.visitJumpInsn(Opcodes.IFNE, defined);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitLabel(defined);

		BootstrapArgs.emitArgsFromAccess(mv, name, access, desc);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// to be safe on this point
		super.visitMaxs(Math.max(maxStack, 2), maxLocals);
	}
}

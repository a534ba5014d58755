/*
 * Each visit method first offers the instruction to a rewriter and passes it through unchanged
 * only when the rewriter declines. extraStack records the extra room that rewritten calls and
 * field accesses need. The maxLocals field holds the stack size returned by emitReloadCheck and is
 * used only for max stack. emitReloadCheck runs at the start of the code unless forwarding is
 * disabled or the guard is skipped.
 */
package com.talnolio.javarebel;

/**
 * Adds a reload check at the start of methods and rewrites jumps, invocations,
 * type and field instructions inside the method body.
 */
public class ReloadMethodAdapter3 extends ExitAwareMethodAdapter {
	private final int access;
	private final String name;
	private final String desc;

	private int maxLocals = 2;

	protected final ReloadableClassVisitor2 context;
	private int extraStack = 0;

	private final boolean skipGuard;

	public ReloadMethodAdapter3(MethodVisitor mv, int access, String name, String desc, ReloadableClassVisitor2 context) {
		super(mv);
		this.access = access;
		this.name = name;
		this.desc = desc;
		this.context = context;
		// The guard is skipped when class redefinition is on, no reload has happened yet, and the
		// class is not the one named by ClassNameConstants.objectName.
		this.skipGuard = FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload() && !context.getInternalName().equals(ClassNameConstants.objectName);
	}

	@Override
	protected void onCodeStart() {
		if (!JRebelBootstrap.forwardEnabled) return;

		if (skipGuard) {
			// A skipped guard emits a push followed by a pop, which leaves the stack unchanged.
			visitIntInsn(Opcodes.SIPUSH, 0);
			visitInsn(Opcodes.POP);
		} else {
			maxLocals = emitReloadCheck(mv, context.getInternalName(), access, name, desc, maxLocals);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// to be safe on this point
		super.visitMaxs(Math.max(maxStack, this.maxLocals) + extraStack, maxLocals);
	}

	@Override
	public void visitJumpInsn(int kind, Label l) {
		if (BytecodeRewriter.rewriteReferenceJump(mv, kind, l)) {
			// done
		} else {
			super.visitJumpInsn(kind, l);
		}
	}

	@Override
	public void visitMethodInsn(int kind, String owner, String name, String desc, boolean isInterface) {
		if (BytecodeRewriter.rewriteInvoke(mv, kind, owner, name, desc, context.getInternalName())) {
			// done
			this.extraStack = Math.max(this.extraStack, 1);
		} else {
			super.visitMethodInsn(kind, owner, name, desc, isInterface);
		}
	}

	@Override
	public void visitTypeInsn(int kind, String name) {
		if (BytecodeRewriter.rewriteTypeInsn(mv, kind, name, context.getClassLoader())) {
			// done
		} else {
			super.visitTypeInsn(kind, name);
		}
	}

	@Override
	public void visitFieldInsn(int kind, String owner, String name, String desc) {
		if (context.getRewriter().rewriteInsn(mv, kind, owner, name, desc)) {
			// done
			char f = desc.charAt(0);
			// Either branch leaves extraStack at 3, since no other path raises it above that.
			if (f == 'D' || f == 'J') {
				this.extraStack = 3;
			} else {
				this.extraStack = Math.max(this.extraStack, 3);
			}
		} else {
			super.visitFieldInsn(kind, owner, name, desc);
		}
	}

	/*
	 * Emits a check whether this instance is current; if not and the current instance is of the
	 * given type, the call is forwarded to it and its result returned.
	 * Returns the needed stack size.
	 */
	public static int emitReloadCheck(MethodVisitor writer, String internalName, int access, String name, String desc, int _maxLocals) {
		Label endChecks = new Label();

		// For the class named by objectName, only instances of the rebel type take part in the
		// check, and this is cast to that type before isCurrent is invoked.
		boolean special = internalName.equals(ClassNameConstants.objectName);

		BytecodeRewriter.emitMarkerA(writer);

		if (special) {
			BytecodeEmitter.pushThis(writer);
			writer.visitTypeInsn(Opcodes.INSTANCEOF, ClassNameConstants.rebelTypeName);
			writer.visitJumpInsn(Opcodes.IFEQ, endChecks);
		}

		BytecodeEmitter.pushThis(writer);
		if (special) {
			writer.visitTypeInsn(Opcodes.CHECKCAST, ClassNameConstants.rebelTypeName);
		}
		ReloadHookEmitter.invokeIsCurrent(writer);

		writer.visitJumpInsn(Opcodes.IFNE, endChecks);

		// When this is not current, the current instance is fetched and must be an instance of the
		// visited class; otherwise control falls through to the original body.
		writer.visitVarInsn(Opcodes.ALOAD, 0);
		CurrentClassHooks.emitGetCurrentInstance(writer);
		BytecodeRewriter.emitClassNameCheck(writer, internalName);
		writer.visitTypeInsn(Opcodes.INSTANCEOF, internalName);
		writer.visitJumpInsn(Opcodes.IFEQ, endChecks);

		writer.visitVarInsn(Opcodes.ALOAD, 0);
		CurrentClassHooks.emitGetCurrentInstance(writer);
		writer.visitTypeInsn(Opcodes.CHECKCAST, internalName);

		TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
		// Arguments are loaded again from slot 1, because slot 0 is this. Long and double take two
		// slots each, so for (JI)V nextVar ends at 4.
		int nextVar = 1;
		for (int i=0; i < args.length; i++) {
			TypeDescriptor arg = args[i];
			writer.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), nextVar);
			nextVar += arg.getSize();
		}

		BytecodeRewriter.emitMarkerC(writer);
		writer.visitMethodInsn(Opcodes.INVOKEVIRTUAL, internalName, name, desc, false);
		// The forwarded result is returned with the return opcode for the descriptor's return
		// type, so the original body does not run.
		writer.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));

		writer.visitLabel(endChecks);

		// A full frame at endChecks lets the verifier merge every path that jumps there.
		BootstrapArgs.emitArgsFromAccess(writer, internalName, access, desc);

		// The stack need is the argument slots plus two, never less than the value passed in; for
		// (JI)V that is 4 + 2 = 6.
		return Math.max(_maxLocals, nextVar + 2);
	}
}

/*
 * Adds a prologue to a method body so that, when forwarding is enabled, it checks whether the
 * receiver's class version is current and, if not, calls the same-named method on the helper class
 * and returns that result. The other visit methods let ReflectionRewriter or the owner's helper
 * replace each jump, call, type check and field access, reserving extra stack when they do, which
 * visitMaxs adds at the end.
 */
package com.talnolio.javarebel;

/**
 * Method adapter that emits a forwarding call to the current version of the class.
 */
public class ForwardingMethodAdapter extends InstructionHookAdapter {

	private final int access;
	private final String name;
	private final String descriptor;
	private int maxStack = 2;
	protected final AbstractClassRewriter owner;
	private int extraStack = 0;

	public ForwardingMethodAdapter(MethodVisitor mv, int access, String name, String desc, AbstractClassRewriter owner) {
		super(mv);
		this.access = access;
		this.name = name;
		this.descriptor = desc;
		this.owner = owner;
	}

	@Override
	protected void afterVisitCode() {
		if (!AgentBootstrap.forwardEnabled) {
			return;
		}
		// Unless this version is current, forward the call to the current version and return its result
		Label L = new Label();

		// With the generic helper, the receiver is first tested against RELOADABLE_TYPE and cast
		// to it; a receiver that is not of that type skips to L.
		boolean staticForwarding = owner.helper().equals(RuntimeNames.GENERIC_HELPER);
		if (staticForwarding) {
			BytecodeEmitHelper.emitLoadThis(mv);
			mv.visitTypeInsn(193, RuntimeNames.RELOADABLE_TYPE); // INSTANCEOF
			mv.visitJumpInsn(153, L); // IFEQ
		}

		BytecodeEmitHelper.emitLoadThis(mv);
		if (staticForwarding) {
			mv.visitTypeInsn(192, RuntimeNames.RELOADABLE_TYPE); // CHECKCAST
		}
		JrMethodCalls.emitCurrentCheck(mv);
		// A non-zero current check means this version is current, so execution continues at L into
		// the original body.
		mv.visitJumpInsn(154, L); // IFNE

		mv.visitVarInsn(25, 0); // ALOAD
		ReloadHelperCalls.emitGetCurrentInstance(mv);
		ReflectionRewriter.emitLoadClassByName(mv, owner.helper());
		mv.visitTypeInsn(192, owner.helper()); // CHECKCAST
		TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(descriptor);
		// Arguments start at slot 1 because slot 0 holds the receiver; each load advances by the
		// type's size.
		int varIndex = 1;
		for (int i = 0; i < argTypes.length; i++) {
			TypeDescriptor type = argTypes[i];
			mv.visitVarInsn(type.getOpcode(21), varIndex); // ILOAD
			varIndex += type.getSize();
		}
		mv.visitMethodInsn(182, owner.helper(), name, descriptor); // INVOKEVIRTUAL
		mv.visitInsn(TypeDescriptor.getReturnType(descriptor).getOpcode(172)); // IRETURN

		mv.visitLabel(L);
		Object[] frameLocals = FrameLocals.buildFrameLocals(owner.helper(), access, descriptor);
		mv.visitFrame(-1, frameLocals.length, frameLocals, 0, null);

		mv.visitInsn(0); // NOP

		// varIndex is now 1 plus all argument slots, e.g. for (int, long) 1+1+2 = 4, so at least 6
		// stack slots are reserved.
		maxStack = Math.max(maxStack, varIndex + 2);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		super.visitMaxs(Math.max(maxStack, this.maxStack) + extraStack, maxLocals);
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		if (!ReflectionRewriter.rewriteReferenceJump(mv, opcode, label)) {
			super.visitJumpInsn(opcode, label);
		}
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		if (!ReflectionRewriter.rewriteMethodCall(mv, opcode, owner, name, desc, this.owner.helper())) {
			super.visitMethodInsn(opcode, owner, name, desc);
		} else {
			extraStack = Math.max(extraStack, 1);
		}
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		if (!ReflectionRewriter.rewriteTypeCheck(mv, opcode, type, owner.getClassLoader())) {
			super.visitTypeInsn(opcode, type);
		}
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDesc) {
		if (!this.owner.getHelper().rewriteFieldAccess(mv, opcode, owner, fieldName, fieldDesc)) {
			super.visitFieldInsn(opcode, owner, fieldName, fieldDesc);
		} else {
			// Both branches leave extraStack at 3, since it is only ever set to 0, 1 or 3.
			char c = fieldDesc.charAt(0);
			if (c == 'D' || c == 'J') {
				extraStack = 3;
			} else {
				extraStack = Math.max(extraStack, 3);
			}
		}
	}
}

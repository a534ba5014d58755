/*
 * Sits in a MethodVisitor chain and rewrites each instruction of one constructor body as it passes
 * through. Local slots from lastLocalSlot upward are shifted up by one. Instructions this class
 * emits itself go through super or mv, so they are never shifted or rewritten again. Field access
 * becomes calls into ReflectionBridgeEmitter. The NEW counter decides which <init> calls stay as
 * they are and which become the init call plus the Set check. Other method calls are sent to
 * bridges named by remapRules.
 */
package com.talnolio.javarebel;

/**
 * Rewrites a constructor body: tracks NEW instructions, shifts local variable slots,
 * routes field access through reflection helpers and redirects method calls to bridges.
 */
class ConstructorCallRewriter extends MethodVisitor {

	private final InitInjectingVisitor remapRules;
	/**
	 * Equals the total size of the argument types minus one, with wide types counting twice: for
	 * (IJ)V the sizes 1 and 2 give 3, so the slot is 2.
	 */
	private final int lastLocalSlot;

	public ConstructorCallRewriter(MethodVisitor mv, String methodDesc, InitInjectingVisitor remapRules) {
		super(Opcodes.ASM4, mv);

		TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(methodDesc);

		int maxArgSize = 0;
		for (TypeDescriptor type : types) {
			maxArgSize += type.getSize();
		}

		lastLocalSlot = maxArgSize - 1;
		this.remapRules = remapRules;
	}
		
	/**
	 * Counts NEW instructions whose <init> has not yet been seen; each matching <init> decrements
	 * it, so only constructor calls with no pending NEW reach the base and super handling.
	 */
	private int newInstructionCount = 0;
	@Override
	public void visitTypeInsn(int opcode, String type) {
		if (opcode == Opcodes.NEW) {
			newInstructionCount++;
		}

		super.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitVarInsn(int opcode, int var) {
		// slots from lastLocalSlot on are moved by one to make room for the extra local
		if (var >= lastLocalSlot) {
			var++;
		}

		super.visitVarInsn(opcode, var);
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		// same slot shift as in visitVarInsn
		if (var >= lastLocalSlot) {
			var++;
		}

		super.visitIincInsn(var, increment);
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {

		// Static reads of owners starting with java pass unchanged, except a final field of the
		// base class itself, which falls through to the reflective path.
		if (opcode == Opcodes.GETSTATIC && owner.startsWith("java")) {
			if (!(owner.equals(remapRules.baseName) && remapRules.isFinalField(name, desc))) {
				super.visitFieldInsn(opcode, owner, name, desc);
				return;
			}
		}

		PrimitiveWrapper primitiveName = desc.length() == 1 ? PrimitiveWrapper.valueOf(desc) : null;

		// A primitive being stored is boxed first, so the value sits on the stack as a reference
		// beneath the owner, name and type pushed next.
		if ((opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC) && primitiveName != null) {
			primitiveName.emitBoxing(mv);
		}

		super.visitLdcInsn(TypeDescriptor.getObjectType(owner));
		super.visitLdcInsn(name);
		BytecodeEmitHelper.emitPushType(mv, desc);

		if (opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC) {
			if (opcode == Opcodes.GETSTATIC) {
				ReflectionBridgeEmitter.emitReflectGetStatic(mv);
			} else {
				ReflectionBridgeEmitter.emitReflectGetField(mv);
			}

			// The bridge returns a reference. For primitives it is cast to the wrapper and
			// unboxed; for other types it goes through ReflectionRewriter.emitLoadClassByName and
			// is then cast to the field type.
			if (primitiveName != null) {
				mv.visitTypeInsn(Opcodes.CHECKCAST, primitiveName.ownerName);
				primitiveName.emitUnboxing(mv);
			} else {
				ReflectionRewriter.emitLoadClassByName(mv, TypeDescriptor.getType(desc).getInternalName());
				mv.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(desc).getInternalName());
			}
		} else {
			if (opcode == Opcodes.PUTSTATIC) {
				ReflectionBridgeEmitter.emitReflectPutStatic(mv);
			} else {
				ReflectionBridgeEmitter.emitReflectPutField(mv);
			}
		}
	}

	@Override
	public void visitLineNumber(int line, Label start) {
		// line numbers are dropped
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {

		// Static calls to java-prefixed owners, and any call on the three direct owners, are left
		// untouched.
		if ((opcode == Opcodes.INVOKESTATIC && owner.startsWith("java")) || owner.equals(RuntimeNames.DIRECT_CALL_OWNER)
				|| owner.equals(RuntimeNames.DIRECT_HELPER_OWNER) || owner.equals(RuntimeNames.DIRECT_SUPPORT_OWNER)) {
			super.visitMethodInsn(opcode, owner, name, desc);
			return;
		}

		if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
			if (newInstructionCount > 0) {
				// prevent injecting after NEW calls
				newInstructionCount--;
				super.visitMethodInsn(opcode, owner, name, desc);
			} else if (owner.equals(remapRules.baseName) || owner.equals(remapRules.superName)) {
				// no init call is injected for these base constructors
				if (!(owner.equals(RuntimeNames.OBJECT_INTERNAL) 
						|| owner.equals(RuntimeNames.BASE_OBJECT_INTERNAL) 
						|| owner.equals(RuntimeNames.SKIPPED_SUPER_INTERNAL))) {
					// For other base or super constructors, the Set in the extra slot is loaded
					// and ClassDefiner2 emits the init call for that owner and descriptor; for the
					// three root classes the receiver is simply popped.
					super.visitVarInsn(Opcodes.ALOAD, lastLocalSlot);
					ClassDefiner2.emitInitCall(mv, owner, desc);
				} else {
					super.visitInsn(Opcodes.POP);
				}

				// return unless the set in the extra slot contains this class
				Label end = new Label();
				super.visitVarInsn(Opcodes.ALOAD, lastLocalSlot);
				super.visitLdcInsn(TypeDescriptor.getObjectType(remapRules.baseName));
				super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set", "contains", "(Ljava/lang/Object;)Z");
				super.visitJumpInsn(Opcodes.IFNE, end);
				super.visitInsn(Opcodes.RETURN);

				super.visitLabel(end);
			}
		} else if (opcode == Opcodes.INVOKESTATIC) {
			// static method call
			String name2 = remapRules.getOrCreateLambdaBridge(owner, name, desc, desc);
			// Static calls keep their descriptor and are sent to a bridge method on
			// remapRules.internalName.
			super.visitMethodInsn(Opcodes.INVOKESTATIC, remapRules.internalName, name2, desc);
		} else {
			// instance method call
			String bridgeDesc = "(" + (owner.startsWith("[") ? owner : "L" + owner + ";") + desc.substring(1);
			String name3 = remapRules.getOrCreateLambdaBridge(owner, name, desc, bridgeDesc);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, remapRules.internalName, name3, bridgeDesc);
		}
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		// Only the bootstrap arguments are replaced, by those from remapRules.rewriteLambdaArgs;
		// the name, descriptor and handle pass unchanged.
		super.visitInvokeDynamicInsn(name, desc, bsm, remapRules.rewriteLambdaArgs(name, desc, bsm, bsmArgs));
	}
}

/*
 * Adapts constructor and initializer code to a static companion method. Calls made through super
 * bypass these overrides, so local slots are shifted only for the original code. Most field
 * accesses become reflective gets and puts. Most calls go to companion accessors. this() and
 * super() calls become companion init calls followed by a tag-set check, and lambda bootstraps
 * pass through rewriteLambdaBootstrap.
 */
package com.talnolio.javarebel;

class CompanionMethodVisitor extends MethodVisitor {

	/**
	 * Slot of the trailing Set parameter, equal to total argument slots minus one. For
	 * "(La/B;ILjava/util/Set;)V" it is 2; locals at 2 or above move up by one.
	 */
	private final int argSlotLimit;
	private final CompanionClassVisitor owner;

	public CompanionMethodVisitor(MethodVisitor mv, String descriptor, CompanionClassVisitor owner) {
		super(Opcodes.ASM5, mv);
		int slotSize = 0;
		for (TypeDescriptor typeDescriptor: TypeDescriptor.getArgumentTypes(descriptor)) {
			slotSize += typeDescriptor.getSize();
		}
		this.argSlotLimit = slotSize - 1;
		this.owner = owner;
	}

	/**
	 * Counts NEW instructions so that each matching <init> call is kept as is; an <init> with no
	 * pending NEW is a this() or super() call.
	 */
	private int newCount = 0;

	@Override
	public void visitTypeInsn(int opcode, String type) {
		if (opcode == Opcodes.NEW) {
			newCount++;
		}
		super.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitVarInsn(int opcode, int var) {
		// Shift locals to make room for the trailing tag Set parameter.
		if (var >= argSlotLimit)
			var++;
		super.visitVarInsn(opcode, var);
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		// Shift locals to make room for the trailing tag Set parameter.
		if (var >= argSlotLimit)
			var++;
		super.visitIincInsn(var, increment);
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
		// Only a GETSTATIC on an owner starting with "java" is kept, and then only if the owner is
		// not the original class or the field is not static in its table.
		boolean isPlatformInstance = opcode == Opcodes.GETSTATIC && owner.startsWith("java")
				&& (!owner.equals(this.owner.companionInternalName) || !this.owner.isInitializedField(name, descriptor));
		if (isPlatformInstance) {
			super.visitFieldInsn(opcode, owner, name, descriptor);
		} else {
			// Replace the field access with a reflective lookup.
			PrimitiveType ptype = descriptor.length() == 1 ? PrimitiveType.valueOf(descriptor) : null;
			if ((opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD) && ptype != null) {
				ptype.emitBoxing(mv);
			}
			super.visitLdcInsn(TypeDescriptor.getObjectType(owner));
			super.visitLdcInsn(name);
			ObjectPusher.pushFieldDescriptor(mv, descriptor);
			if (opcode == Opcodes.GETSTATIC || opcode == Opcodes.GETFIELD) {
				if (opcode == Opcodes.GETSTATIC) {
					ReflectionHelper.emitReflectGetStatic(mv);
				} else {
					ReflectionHelper.emitReflectGetField(mv);
				}
				// Primitive results are cast to their box type and unboxed; references are tagged
				// and cast to the field type.
				if (ptype != null) {
					mv.visitTypeInsn(Opcodes.CHECKCAST, ptype.boxInternalName);
					ptype.emitUnboxing(mv);
				} else {
					ReflectionCallRewriter.emitTagWithType(mv, TypeDescriptor.getType(descriptor).getInternalName());
					mv.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(descriptor).getInternalName());
				}
			} else if (opcode == Opcodes.PUTSTATIC) {
				ReflectionHelper.emitReflectPutStatic(mv);
			} else {
				ReflectionHelper.emitReflectPutField(mv);
			}
		}
	}

	@Override
	public void dropJump(int opcode, Label target) {
		// do nothing
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
		// Calls other than to platform classes are routed through reflective accessors in the companion.
		boolean isPlatformInstance = opcode == Opcodes.INVOKESTATIC && owner.startsWith("java")
				|| owner.equals(KnownNames.STRING_INTERNAL) || owner.equals(KnownNames.STRINGBUFFER_INTERNAL)
				|| owner.equals(KnownNames.STRINGBUILDER_INTERNAL);
		// Kept unchanged: static calls on "java" owners and any call on String, StringBuffer or
		// StringBuilder.
		if (isPlatformInstance) {
			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
		} else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
			if (newCount > 0) {
				newCount--;
				super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			} else if (owner.equals(this.owner.companionInternalName) || owner.equals(this.owner.superInternalName)) {
				if (owner.equals(KnownNames.OBJECT_INTERNAL) || owner.equals(KnownNames.VERSIONED_OBJECT_INTERNAL) || owner.equals(KnownNames.RELOADABLE_OBJECT_INTERNAL)) {
					super.visitInsn(Opcodes.POP);
				} else {
					super.visitVarInsn(Opcodes.ALOAD, argSlotLimit);
					CompanionClasses.emitInitCall(mv, owner, descriptor);
				}
				Label contLabel = new Label();
				super.visitVarInsn(Opcodes.ALOAD, argSlotLimit);
				super.visitLdcInsn(TypeDescriptor.getObjectType(this.owner.companionInternalName));
				super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set", "contains", "(Ljava/lang/Object;)Z", true);
				super.visitJumpInsn(Opcodes.IFNE, contLabel);
				// The rest of the body runs only when the tag set contains the original class.
				super.visitInsn(Opcodes.RETURN); // stop unless the tag set contains this class
				super.visitLabel(contLabel);
			}
		} else if (opcode == Opcodes.INVOKESTATIC) {
			// Static calls keep their descriptor and go to a static accessor on the companion.
			String companionName = this.owner.fieldAccessorName(owner, name, descriptor, descriptor);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, this.owner.internalName, companionName, descriptor, false);
		} else {
			// Instance calls get the receiver as a new first parameter: owner a/B with "(I)V"
			// gives "(La/B;I)V".
			String ownerDescriptor = "(L" + owner + ";" + descriptor.substring(1);
			String companionName = this.owner.fieldAccessorName(owner, name, descriptor, ownerDescriptor);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, this.owner.internalName, companionName, ownerDescriptor, false);
		}
	}

	@Override
	public void visitInvokeDynamicInsn(java.lang.String name, java.lang.String descriptor, Handle bsm, java.lang.Object... bsmArgs) {
		Object[] newArgs = owner.rewriteLambdaBootstrap(name, descriptor, bsm, bsmArgs);
		super.visitInvokeDynamicInsn(name, descriptor, bsm, newArgs);
	}
}

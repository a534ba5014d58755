/*
 * Rewrites Method.getModifiers so the modifiers field is recomputed through MethodModifiers and
 * copied to root when the 0x40000000 bit is clear, and the returned value has that bit toggled.
 */
package com.talnolio.javarebel;

class GetModifiersMethodVisitor extends ExitAwareMethodAdapter {
	final MethodReflectionVisitor owner;

	GetModifiersMethodVisitor(MethodReflectionVisitor mc, final MethodVisitor mv) {
		super(mv);
		this.owner = mc;
	}

	@Override
	public void onCodeStart() {
		/*
		   if ((modifiers & 0x40000000) == 0) {
		       modifiers = MethodModifiers.getMethodModifiers(modifiers, this);
		       if (root != null) {
		           root.modifiers = modifiers;
		       }
		   }
		 */
		Label insideCodeLabel = new Label();

		// GETFIELD modifiers, AND with 0x40000000, then IFNE skips the block when the bit is
		// already set.
		visitVarInsn(25, 0);
		mv.visitFieldInsn(180, "java/lang/reflect/Method", "modifiers", "I");
		BytecodeRewriter.pushInt(this, 1073741824);
		visitInsn(126);
		visitJumpInsn(154, insideCodeLabel);

		// The stack holds this, modifiers, this; the static call replaces the top two with the new
		// value, which PUTFIELD stores. This is the depth of 3 declared in visitMaxs.
		visitVarInsn(25, 0);
		visitVarInsn(25, 0);
		mv.visitFieldInsn(180, "java/lang/reflect/Method", "modifiers", "I");
		visitVarInsn(25, 0);
		visitMethodInsn(184, TypeDescriptor.getInternalName(MethodModifiers.class), "getMethodModifiers",
			"(ILjava/lang/reflect/Method;)I", false);
		mv.visitFieldInsn(181, "java/lang/reflect/Method", "modifiers", "I");

		visitVarInsn(25, 0);
		mv.visitFieldInsn(180, "java/lang/reflect/Method", "root", "Ljava/lang/reflect/Method;");

		// IFNULL skips the copy when root is null.
		mv.visitJumpInsn(198, insideCodeLabel);

		visitVarInsn(25, 0);
		mv.visitFieldInsn(180, "java/lang/reflect/Method", "root", "Ljava/lang/reflect/Method;");
		visitVarInsn(25, 0);
		mv.visitFieldInsn(180, "java/lang/reflect/Method", "modifiers", "I");
		mv.visitFieldInsn(181, "java/lang/reflect/Method", "modifiers", "I");

		visitLabel(insideCodeLabel);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Fixed maxima: the injected block needs three stack slots and one local, which is this.
		super.visitMaxs(3, 1);
	}

	@Override
	protected void onExitInsn(int opcode) {
		// returned value ^ 0x40000000
		BytecodeRewriter.pushInt(this, 1073741824);
		visitInsn(130);
	}
}

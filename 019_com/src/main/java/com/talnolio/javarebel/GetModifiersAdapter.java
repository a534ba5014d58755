/*
 * Instruments Method.getModifiers. When bit 0x40000000 of the modifiers field is clear, the code
 * resolves the modifiers through MethodModifierUtil, stores them and copies them to root. Every
 * value the method returns then has that bit flipped.
 */
package com.talnolio.javarebel;

class GetModifiersAdapter extends InstructionHookAdapter {

  final MethodClass outer;

  GetModifiersAdapter(MethodClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  public void afterVisitCode() {
    // bit 0x40000000 of the modifiers marks values that were already resolved
    Label nextIf = new Label();
    // Tests the marker bit. For example, modifiers 0x40000001 AND 0x40000000 is nonzero, so the
    // code jumps past the resolve. For 0x00000001 the result is zero and the resolve runs.
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/reflect/Method", "modifiers", "I");
    ReflectionRewriter.pushInt(this, 1073741824);
    visitInsn(Opcodes.IAND);
    visitJumpInsn(Opcodes.IFNE, nextIf);

    // resolve the method modifiers
    visitVarInsn(Opcodes.ALOAD, 0);
    // The stack becomes this, modifiers, this. The static call turns the last two into the new
    // int, and the first this is the PUTFIELD target.
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/reflect/Method", "modifiers", "I");
    visitVarInsn(Opcodes.ALOAD, 0);
    visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(MethodModifierUtil.class), "getMethodModifiers", "(ILjava/lang/reflect/Method;)I");
    mv.visitFieldInsn(Opcodes.PUTFIELD, "java/lang/reflect/Method", "modifiers", "I");

    // copy the resolved modifiers to the root method, if there is one
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/reflect/Method", "root", "Ljava/lang/reflect/Method;");
    // A null root skips the copy and lands on the same label as the already-resolved case.
    mv.visitJumpInsn(Opcodes.IFNULL, nextIf);

    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/reflect/Method", "root", "Ljava/lang/reflect/Method;");
    // The stack is root, then this object's modifiers, so the PUTFIELD writes them into
    // root.modifiers.
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/reflect/Method", "modifiers", "I");
    mv.visitFieldInsn(Opcodes.PUTFIELD, "java/lang/reflect/Method", "modifiers", "I");

    visitLabel(nextIf);
  }

  public void visitMaxs(int maxStack, int localVars) {
    // Three slots cover this, modifiers and this before the static call. Local 0 is this.
    super.visitMaxs(3, 1);
  }

  protected void onExitInsn(int opcode) {
    // flip the marker bit in the returned value
    ReflectionRewriter.pushInt(this, 1073741824);
    visitInsn(Opcodes.IXOR);
  }
}

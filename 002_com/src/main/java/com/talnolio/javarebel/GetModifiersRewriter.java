/*
 * Prepends code to getModifiers that works only once VmBooted.booted is true. The first time, it
 * computes modifiers through MethodModifiersEmitter and stores them back into the modifiers field
 * with bit 0x40000000 set as a computed marker. It copies the same value into root when root is
 * set. On an int return the marker bit is masked off.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

class GetModifiersRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  GetModifiersRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  protected void onMethodStart() {
    // pureBoot is the shared exit of the prologue. Four cases jump here, where the method's own
    // body begins: before boot, when the value is already marked, when root is null, and after the
    // root has been updated.
    Label pureBoot = new Label();
    mv.visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
    mv.visitJumpInsn(Opcodes.IFEQ, pureBoot);
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
    // skip when the modifiers already carry the computed marker bit
    BytecodeHelper.pushInt(this, 0x40000000);
    visitInsn(Opcodes.IAND);
    visitJumpInsn(Opcodes.IFNE, pureBoot);

    // Compute pure modifiers
    visitVarInsn(Opcodes.ALOAD, 0);
    // The stack becomes this, modifiers, this, and then a fourth value. That value is an empty
    // byte array when a j9Method field exists, otherwise the annotations field. These are the
    // inputs to the emitted modifier computation.
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
    visitVarInsn(Opcodes.ALOAD, 0);
    if (owner.hasJ9Method) {
      mv.visitInsn(Opcodes.ICONST_0);
      mv.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE);
    } else {
      visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "annotations", "[B");
    }
    MethodModifiersEmitter.emitGetMethodModifiers(mv);
    BytecodeHelper.pushInt(this, 0x40000000);
    visitInsn(Opcodes.IOR);
    mv.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
    mv.visitJumpInsn(Opcodes.IFNULL, pureBoot);
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "root", ClassSetHolder.METHOD_DESC);
    visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
    mv.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.METHOD_NAME, "modifiers", "I");
    visitLabel(pureBoot);

  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(3, 1);
  }

  @Override
  protected void emitReturnOpcode(int opcode) {
    // For example, a stored 0x40000001 is ANDed with ~0x40000000 and returns 0x1.
    if (opcode == Opcodes.IRETURN) {
      BytecodeHelper.pushInt(this, ~0x40000000);
      visitInsn(Opcodes.IAND);
    }
  }

}

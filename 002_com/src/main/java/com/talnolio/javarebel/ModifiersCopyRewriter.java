/*
 * In copy, once VmBooted.booted is true, each GETFIELD of modifiers is replaced by a read of a
 * lazily computed value cached in _jr$om. Before boot the original GETFIELD runs.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

class ModifiersCopyRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  ModifiersCopyRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (Opcodes.GETFIELD == opcode && "modifiers".equals(name)) {
      Label end = new Label();
      Label skip = new Label();
      Label skip_end = new Label();
      mv.visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
      mv.visitJumpInsn(Opcodes.IFEQ, skip);
      // Consumes the receiver already on the stack. Zero means the value is not yet computed. The
      // marker OR below makes every stored value nonzero: computed modifiers of 0 are stored as
      // 0x40000000 and still count as cached.
      mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "_jr$om", "I");
      mv.visitJumpInsn(Opcodes.IFNE, skip_end);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(opcode, owner, name, desc);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      if (this.owner.hasJ9Method) {
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE);
      } else {
        visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "annotations", "[B");
      }
      MethodModifiersEmitter.emitGetMethodModifiers(mv);
      BytecodeHelper.pushInt(this, 0x40000000);
      visitInsn(Opcodes.IOR);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitInsn(Opcodes.SWAP);
      mv.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.METHOD_NAME, "_jr$om", "I");
      mv.visitLabel(skip_end);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.METHOD_NAME, "_jr$om", "I");
      // Clears the marker so that the copy receives the computed modifiers; for example,
      // 0x40000009 yields 0x9.
      BytecodeHelper.pushInt(this, ~0x40000000);
      visitInsn(Opcodes.IAND);
      mv.visitJumpInsn(Opcodes.GOTO, end);
      // On the pre-boot path the original receiver is still on the stack for the unchanged
      // GETFIELD.
      mv.visitLabel(skip);
      super.visitFieldInsn(opcode, owner, name, desc);
      visitLabel(end);
    } else {
      super.visitFieldInsn(opcode, owner, name, desc);
    }

  }
}

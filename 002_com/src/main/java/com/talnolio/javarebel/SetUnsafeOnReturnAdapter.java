/*
 * Used by UnsafeRewritingVisitor for constructors. Before each void return it loads this and
 * passes it to UnsafeFacade.setUnsafe, so each constructor that completes normally hands over the
 * new instance.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.UnsafeFacade;

class SetUnsafeOnReturnAdapter extends ReturnOpcodeAdapter {
  final UnsafeRewritingVisitor owner;

  SetUnsafeOnReturnAdapter(UnsafeRewritingVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  protected void emitReturnOpcode(int opcode) {
    // Only RETURN gets the extra call. Every opcode, with or without it, is then passed on
    // unchanged, and an exit by a thrown exception never reaches this code.
    if (opcode == Opcodes.RETURN) {
      visitVarInsn(Opcodes.ALOAD, 0);
      visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "setUnsafe",
          "(Ljava/lang/Object;)V", false);
    }
    super.emitReturnOpcode(opcode);
  }
}

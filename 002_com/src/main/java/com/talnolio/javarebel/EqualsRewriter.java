/*
 * Hands each jump to BytecodeHelper.rewriteReferenceCompare and emits the original jump only when
 * that helper returns false.
 */
package com.talnolio.javarebel;

class EqualsRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  EqualsRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (!BytecodeHelper.rewriteReferenceCompare(mv, opcode, label)) super.visitJumpInsn(opcode, label);
  }

}

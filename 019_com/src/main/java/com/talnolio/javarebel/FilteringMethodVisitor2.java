/*
 * Offers each jump to ReflectionRewriter.rewriteReferenceJump first, and forwards it unchanged
 * only when that call returns false.
 */
package com.talnolio.javarebel;

class FilteringMethodVisitor2
  extends InstructionHookAdapter
{
  final MethodClass owner;

  FilteringMethodVisitor2(MethodClass owner, MethodVisitor next) {
    super(next);
    this.owner = owner;
  }

  @Override
  public void visitJumpInsn(int opcode, Label successor) {
    if (!ReflectionRewriter.rewriteReferenceJump(this.mv, opcode, successor))
    {
      super.visitJumpInsn(opcode, successor);
    }
  }
}

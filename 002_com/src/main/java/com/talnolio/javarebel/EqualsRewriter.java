package com.talnolio.javarebel;

class EqualsRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  EqualsRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitLabel(int opcode, Label label) {
    // Jumps are offered to rewriteReferenceCompare first; any jump it leaves alone is emitted
    // unchanged.
    if (!BytecodeHelper.rewriteReferenceCompare(target, opcode, label)) super.visitLabel(opcode, label);
  }

}

/*
 * Passes each type instruction to BytecodeRewriter.rewriteTypeInsn together with the class's
 * loader. When that returns true, the instruction counts as handled and is not forwarded;
 * otherwise it passes through unchanged.
 */
package com.talnolio.javarebel;

class ConstantTypeFilterAdapter extends DelegatingMethodVisitor {
  final ReloadableClassRewriter rewriter;
  ConstantTypeFilterAdapter(ReloadableClassRewriter rewriter, MethodVisitor mv) {
    super(mv);
    this.rewriter = rewriter;
  }
  @Override
  public void visitTypeInsn(int opcode, String type) {
    if(BytecodeRewriter.rewriteTypeInsn(mv, opcode, type, rewriter.getClassLoader()))
      return;
    super.visitTypeInsn(opcode, type);
  }
}

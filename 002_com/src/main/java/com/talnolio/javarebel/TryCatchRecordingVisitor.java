package com.talnolio.javarebel;

class TryCatchRecordingVisitor extends DelegatingMethodVisitor {

  public TryCatchRecordingVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // super.visitTryCatchBlock is not called, so each entry reaches only the visitor returned by mv.getDelegate().
    mv.getDelegate().visitTryCatchBlock(start, end, handler, type);
  }

}

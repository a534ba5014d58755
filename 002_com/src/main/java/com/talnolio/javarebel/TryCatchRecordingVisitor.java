package com.talnolio.javarebel;

class TryCatchRecordingVisitor extends DelegatingMethodVisitor {

  public TryCatchRecordingVisitor(cvp mv) {
    super(mv);
  }

  @Override
  public void a(crk start, crk end, crk handler, String type) {
    // super.a is not called, so each entry reaches only the visitor returned by mv.a().
    mv.a().a(start, end, handler, type);
  }

}

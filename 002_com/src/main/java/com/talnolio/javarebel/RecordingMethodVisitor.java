/*
 * Records field and method instructions on trackable owners into its RecordingClassVisitor,
 * reports trackable catch types straight to the listener, and forwards every event to the
 * delegate.
 */
package com.talnolio.javarebel;

class RecordingMethodVisitor extends DelegatingMethodVisitor {

  final RecordingClassVisitor recorder;

  public RecordingMethodVisitor(RecordingClassVisitor recorder, MethodVisitor mv) {
    super(mv);
    this.recorder = recorder;
  }

  @Override
  public void visitFieldInsn(int opcode, String fieldOwner, String fieldName, String fieldDesc) {
    if (recorder.isTrackable(fieldOwner)) {
      // The static flag is true for GETSTATIC and PUTSTATIC only; for method calls it is true only
      // for INVOKESTATIC.
      recorder.fieldReferences.add(new MemberReference(fieldOwner, fieldName, fieldDesc, Opcodes.GETSTATIC == opcode || Opcodes.PUTSTATIC == opcode));
    }
    super.visitFieldInsn(opcode, fieldOwner, fieldName, fieldDesc);
  }

  @Override
  public void visitMethodInsn(int opcode, String methodOwner, String methodName, String methodDesc, boolean itf) {
    if (recorder.isTrackable(methodOwner)) {
      recorder.methodReferences.add(new MemberReference(methodOwner, methodName, methodDesc, Opcodes.INVOKESTATIC == opcode));
    }
    super.visitMethodInsn(opcode, methodOwner, methodName, methodDesc, itf);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // A null type marks a catch-all handler with no exception class, so it is skipped.
    if (type != null && recorder.isTrackable(type)) {
      recorder.listener.onExceptionType(type);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }
}

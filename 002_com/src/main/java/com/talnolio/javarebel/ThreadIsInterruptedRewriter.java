package com.talnolio.javarebel;

class ThreadIsInterruptedRewriter extends DelegatingMethodVisitor {

  final ThreadInterruptClassAdapter owner;

  ThreadIsInterruptedRewriter(ThreadInterruptClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    // The receiver under the boolean is swapped to the top, passed through emitOriginGet, cast to
    // Thread and swapped back. Forwarding is off only around the cast.
    if ("isInterrupted".equals(name) && "(Z)Z".equals(desc)) {
      visitInsn(Opcodes.SWAP);
      JrHookRefs.emitOriginGet(mv);
      BytecodeHelper.pushDebugName(mv, "java/lang/Thread");
      this.owner.forwardingEnabled = false;
      mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Thread");
      this.owner.forwardingEnabled = true;
      visitInsn(Opcodes.SWAP);
    }
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

}

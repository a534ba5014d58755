/*
 * Acts before each call matching setCurrentThread(Thread). The value under the Thread argument is
 * swapped to the top, passed through the JrHookRefs origin code, a debug name push and a cast to
 * Thread, and then swapped back. The owner's forwardingEnabled is true only while the cast is
 * emitted.
 */
package com.talnolio.javarebel;

class SetCurrentThreadRewriter extends DelegatingMethodVisitor {

  final ThreadCurrentClassAdapter owner;

  SetCurrentThreadRewriter(ThreadCurrentClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if ("setCurrentThread".equals(name) && "(Ljava/lang/Thread;)V".equals(desc)) {
      visitInsn(Opcodes.SWAP);
      JrHookRefs.emitOriginGet(mv);
      BytecodeHelper.pushDebugName(mv, "java/lang/Thread");
      this.owner.forwardingEnabled = true;
      mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Thread");
      this.owner.forwardingEnabled = false;
      visitInsn(Opcodes.SWAP);
    }
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

}

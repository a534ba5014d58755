/*
 * The exit hook pushes this and adds the code from ClearCacheHooks.emitRegisterClearCache before
 * the base hook handles the exit, just as the AppContext constructor adapter does.
 */
package com.talnolio.javarebel;

class ThreadGroupContextConstructorAdapter extends ExitAwareMethodAdapter {
  final ThreadGroupContextClassVisitor owner;

  ThreadGroupContextConstructorAdapter(ThreadGroupContextClassVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  protected void onExitInsn(int opcode) {
    visitVarInsn(Opcodes.ALOAD, 0);
    ClearCacheHooks.emitRegisterClearCache(mv);
    super.onExitInsn(opcode);
  }
}

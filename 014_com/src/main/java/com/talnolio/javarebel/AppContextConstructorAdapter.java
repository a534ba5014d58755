/*
 * In the exit hook, this is pushed for the code that ClearCacheHooks.emitRegisterClearCache
 * writes, and only then is the base exit hook run.
 */
package com.talnolio.javarebel;

class AppContextConstructorAdapter extends ExitAwareMethodAdapter {
  final AppContextClassVisitor owner;

  AppContextConstructorAdapter(AppContextClassVisitor owner, MethodVisitor mv) {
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

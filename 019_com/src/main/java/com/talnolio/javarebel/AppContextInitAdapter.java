/*
 * Before each constructor exit instruction, pushes this and emits the registration call, so every
 * constructed instance is registered for cache clearing before the constructor returns.
 */
package com.talnolio.javarebel;

class AppContextInitAdapter extends InstructionHookAdapter {
  final AppContextCleanerAdapter owner;

  AppContextInitAdapter(AppContextCleanerAdapter owner, MethodVisitor m) {
    super(m);
    this.owner = owner;
  }

  @Override
  protected void onExitInsn(int opcode) {
    visitVarInsn(Opcodes.ALOAD, 0);
    CacheClearHelperCalls.emitRegisterClearCache(mv);
    super.onExitInsn(opcode);
  }
}

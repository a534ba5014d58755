/*
 * At each RETURN of a wrapped constructor, pushes this and emits the ClearCacheHooks registration
 * call, so the finished instance gets registered before the constructor returns.
 */
package com.talnolio.javarebel;

/**
 * @see AppContextMapClearer#visitMethod(int, String, String, String, String[])
 */
class AppContextConstructorAdapter extends ExitInsnAdapter {

  final AppContextMapClearer owner;

  AppContextConstructorAdapter(AppContextMapClearer owner, MethodVisitor cv) {
    super(cv);
    this.owner = owner;
  }

  @Override
  protected void onExitOpcode(int opcode) {
    // 177 is RETURN; exits by throwing register nothing.
    if (opcode == 177) {
      visitVarInsn(25, 0);
      ClearCacheHooks.emitRegisterClearCache(mv);
    }
    super.onExitOpcode(opcode);
  }
}

/*
 * At each RETURN of a wrapped constructor, pushes this and emits the ClearCacheHooks registration
 * call before the return is passed on.
 */
package com.talnolio.javarebel;

/**
 * @see ThreadGroupContextCacheClearer#visitMethod(int, String, String, String, String[])
 */
class ThreadGroupContextConstructorAdapter extends ExitInsnAdapter {

  final ThreadGroupContextCacheClearer owner;

  ThreadGroupContextConstructorAdapter(ThreadGroupContextCacheClearer owner, MethodVisitor cv) {
    super(cv);
    this.owner = owner;
  }

  @Override
  protected void onExitOpcode(int opcode) {
    // Only RETURN (177) is handled; exits by throwing add no registration.
    if (opcode == 177) {
      visitVarInsn(25, 0);
      ClearCacheHooks.emitRegisterClearCache(mv);
    }
    super.onExitOpcode(opcode);
  }
}

/*
 * Method adapter used on constructors that emits a clear-cache registration, with the instance
 * pushed first, before each exit instruction.
 */
package com.talnolio.javarebel;

class CacheClearMethodVisitor
  extends ExitAwareMethodAdapter {

  final ObjectStreamClassCacheVisitor owner;

  CacheClearMethodVisitor(ObjectStreamClassCacheVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  protected void onExitInsn(int opcode) {
    // Local 0 in a constructor is the new instance; it is pushed ahead of the registration code,
    // and the exit opcode itself is emitted last by super.
    visitVarInsn(25, 0); // ALOAD this
    ClearCacheHooks.emitRegisterClearCache(mv);
    super.onExitInsn(opcode);
  }

}

/*
 * Emits a body that computes the defining module once, caches it in this object's _jr$def field
 * and returns it.
 */
package com.talnolio.javarebel;

class DefiningReloadModuleMethod extends InstructionHookAdapter {
  final ReloadModuleClass outer;

  DefiningReloadModuleMethod(ReloadModuleClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void afterVisitCode() {
    // lazily resolve the defining module into _jr$def, then return it
    final Label setField = new Label();

    // If _jr$def is already non-null, the code jumps straight to the load and return. Otherwise it
    // computes the value from this and stores it once.
    visitVarInsn(Opcodes.ALOAD, 0);
    visitFieldInsn(Opcodes.GETFIELD, RuntimeNames.runtimeClassName, "_jr$def", RuntimeNames.DEF_FIELD_DESC);
    visitJumpInsn(Opcodes.IFNONNULL, setField);

    visitVarInsn(Opcodes.ALOAD, 0);
    // Two copies of this are pushed: one is consumed by the module lookup, the other is the
    // PUTFIELD target.
    visitVarInsn(Opcodes.ALOAD, 0);
    ModuleRegistryEmitter.emitGetModuleFromClassInternal(this);
    visitFieldInsn(Opcodes.PUTFIELD, RuntimeNames.runtimeClassName, "_jr$def", RuntimeNames.DEF_FIELD_DESC);

    visitLabel(setField);
    // Both paths read the field again here, so the first call returns the value it has just
    // stored.
    visitVarInsn(Opcodes.ALOAD, 0);
    visitFieldInsn(Opcodes.GETFIELD, RuntimeNames.runtimeClassName, "_jr$def", RuntimeNames.DEF_FIELD_DESC);
    ModuleRegistryEmitter.emitUnmaskNullModule(this);
    visitInsn(Opcodes.ARETURN);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // The fixed limits allow two stack slots, for the two copies of this, and one local, this.
    super.visitMaxs(2, 1);
  }

}

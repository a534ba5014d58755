/*
 * Adds a registration call before each constructor exit that the base adapter reports.
 */
package com.talnolio.javarebel;

class ConstructorAdapter2 extends InstructionHookAdapter {
    final CacheClearingClassAdapter outer;

    ConstructorAdapter2(final CacheClearingClassAdapter outer, final MethodVisitor mv) {
        super(mv);
        this.outer = outer;
    }

    @Override
    protected void onExitInsn(final int opCode) {
        // Local 0 is the object under construction; it is pushed so the emitted call receives it.
        visitVarInsn(Opcodes.ALOAD /* aload */, 0);
        CacheClearHelperCalls.emitRegisterClearCache(mv);
        super.onExitInsn(opCode);
    }
}

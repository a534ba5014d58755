package com.talnolio.javarebel;

/**
 * Adds extra code before each void RETURN. Any other exit opcode goes on to super unchanged.
 */
class ReturnAdapter extends ExitInsnAdapter {

    final ObjectStreamCacheClearer outer;

    ReturnAdapter(ObjectStreamCacheClearer outer, MethodVisitor mv) {
      super(mv);
      this.outer = outer;
    }

    @Override
    protected void onExitOpcode(int opcode){
      // 177 = RETURN
      if (opcode == 177){
        // 25 = ALOAD, loads "this"
        visitVarInsn(25, IntConstants.VALUE_ZERO);
        // Registers "this", pushed from local slot 0, for cache clearing.
        ClearCacheHooks.emitRegisterClearCache(mv);
      }
      super.onExitOpcode(opcode);
    }

  }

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
        emitVarInsn(25, IntConstants.VALUE_ZERO);
        // The helper's code runs with "this" from local slot 0 already pushed.
        MethodStateHelper.generate(mv);
      }
      super.onExitOpcode(opcode);
    }

  }

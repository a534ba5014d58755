package com.talnolio.javarebel;

/**
 * Adds one to ordinal() results that follow an enum switch map access
 */
public class SwitchMapFilterVisitor extends ReturnOpcodeAdapter {

  /**
   * Set by a switch map GETSTATIC or a $SWITCH_TABLE$ call, and cleared by the first ordinal()
   * call that follows.
   */
  private boolean sawSwitchMapField = false;

  public SwitchMapFilterVisitor(final MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitFieldInsn
          (final int opcode, final String owner, final String name,
           final String desc) {
    /**
     * Check and set flag if field instruction was in middle of switchmap call
     */
    if(opcode == Opcodes.GETSTATIC
            && (name.startsWith("$SwitchMap$")
            || name.startsWith("$EnumSwitchMapping$"))) {
      sawSwitchMapField = true;
    }

    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn
          (final int opcode, final String owner, final String name,
           final String desc, boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);

    // A static $SWITCH_TABLE$ accessor call also marks a switch.
    if (opcode == Opcodes.INVOKESTATIC
            && name.startsWith("$SWITCH_TABLE$")) {
      sawSwitchMapField = true;
    } else if(sawSwitchMapField
            && name.equals("ordinal")
            && desc.equals("()I")) {
      /**
       * Shift the ordinal by one
       */
      super.visitInsn(Opcodes.ICONST_1);
      super.visitInsn(Opcodes.IADD);
      sawSwitchMapField = false;
    }
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // One extra slot for the constant 1 pushed after ordinal().
    super.visitMaxs(maxStack + 1, maxLocals);
  }
}

/*
 * Applies to a $SWITCH_TABLE$ method the same rewrite that ClinitEnumSwitchAdapter applies to a
 * static initializer. An int array sized from a values() length gets one extra slot with -1 at
 * index 0, and each ordinal() result is raised by one. Two flags track the values(), length and
 * NEWARRAY sequence across the visit methods.
 */
package com.talnolio.javarebel;

class SwitchTableOrdinalAdapter extends ExitAwareMethodAdapter implements Opcodes {
  
  /**
   * Set by a values() call, and kept through an ARRAYLENGTH that directly follows it.
   */
  private boolean sawValues = false;
  /**
   * Set once the length of a values() array is on the stack; the next int instruction reads it.
   */
  private boolean pendingArrayLength;

  public SwitchTableOrdinalAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    boolean first = false;
    // grow the switch table array by one and mark slot 0 with -1
    if (pendingArrayLength && opcode == NEWARRAY && operand == T_INT) {
      super.visitInsn(ICONST_1);
      super.visitInsn(IADD);
      first = true;
    }
    // Any int instruction ends the tracked sequence, whether or not it matched.
    sawValues = false;
    pendingArrayLength = false;
    super.visitIntInsn(opcode, operand);
    if (first) {
      super.visitInsn(DUP);
      super.visitInsn(ICONST_0);
      super.visitIntInsn(BIPUSH, -1);
      super.visitInsn(IASTORE);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    pendingArrayLength = sawValues && opcode == ARRAYLENGTH;
    sawValues = pendingArrayLength;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    if (name.equals("ordinal") && desc.equals("()I")) {
      // shift ordinals by one
      super.visitInsn(ICONST_1);
      super.visitInsn(IADD);
    } else if (name.equals("values") && desc.startsWith("()[")) {
      sawValues = true;
    } else if (name.equals("arrayLength") && owner.equals(ClassNameConstants.arrayRedirectorName)) {
      // The redirected length call counts like ARRAYLENGTH, but only right after values().
      pendingArrayLength = sawValues;
    } else {
      sawValues = false;
      pendingArrayLength = false;
    }
  }

}

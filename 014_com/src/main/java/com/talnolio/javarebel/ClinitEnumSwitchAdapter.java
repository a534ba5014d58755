/*
 * Rewrites a static initializer that builds an enum switch map. When the length of a values()
 * result feeds an int NEWARRAY, the array gets one extra slot with -1 at index 0. The length can
 * come from ARRAYLENGTH or from the redirected arrayLength call. Every ordinal() result is raised
 * by one so that it indexes past that slot. The three visit methods share two flags that track
 * this instruction sequence.
 */
package com.talnolio.javarebel;

class ClinitEnumSwitchAdapter extends InvokeTrackingMethodVisitor implements Opcodes {
  /**
   * Set by a values() call, and still set after an ARRAYLENGTH that directly follows it.
   */
  private boolean sawValues = false;
  private boolean pendingArrayLength;

  public ClinitEnumSwitchAdapter(StackFrameTracker mv, final String origClassInternalName,
      final ReloadableClassRewriter context, boolean isEnum, boolean alreadyChanged,
      int access, String name, String desc) {
    // Gets its own CounterHolder, separate from the rewriter's autoFieldCounter.
    super(mv, origClassInternalName, context, isEnum, alreadyChanged, new CounterHolder());
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    boolean first = false;
    // grow the switch map array by one and mark slot 0 with -1
    if (pendingArrayLength && opcode == NEWARRAY && operand == T_INT) {
      super.visitInsn(ICONST_1);
      super.visitInsn(IADD);
      first = true;
    }
    sawValues = false;
    pendingArrayLength = false;
    super.visitIntInsn(opcode, operand);
    // DUP keeps the array reference for the code that follows, while IASTORE writes -1 at index 0.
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
    // Only an ARRAYLENGTH directly after values() keeps the sequence alive; any other plain
    // instruction clears both flags.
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
      // A length is marked pending only when values() came just before.
      pendingArrayLength = sawValues;
    } else {
      sawValues = false;
      pendingArrayLength = false;
    }
  }
  
}

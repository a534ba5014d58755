/*
 * Raises by one the first ordinal() result after a $SwitchMap$ field is read or a static
 * $SWITCH_TABLE$ method is called. The flag survives other instructions and clears only at that
 * ordinal() call.
 */
package com.talnolio.javarebel;

class SwitchMapOrdinalAdapter extends ExitAwareMethodAdapter implements Opcodes {
  
  private boolean sawSwitchMapRead = false;

  public SwitchMapOrdinalAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (opcode == GETSTATIC && name.startsWith("$SwitchMap$")) {
      sawSwitchMapRead = true;
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // The call is forwarded first so that the added ICONST_1 and IADD act on its returned int.
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    if (name.startsWith("$SWITCH_TABLE$") && opcode == INVOKESTATIC) {
      sawSwitchMapRead = true;
    } else if (sawSwitchMapRead && name.equals("ordinal") && desc.equals("()I")) {
      // shift ordinals by one
      super.visitInsn(ICONST_1);
      super.visitInsn(IADD);
      sawSwitchMapRead = false;
    }
  }

}

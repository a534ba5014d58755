package com.talnolio.javarebel;

class SetAccessibleAdapter extends InstructionHookAdapter {
  final SetAccessibleClass outer;
  
  SetAccessibleAdapter(SetAccessibleClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }
  
  protected void afterVisitCode() {
    Label nextIf = new Label();
    // The boolean is read from local 1, which matches only a static setAccessible0 whose first
    // local is the object.
    visitVarInsn(Opcodes.ILOAD, 1);
    visitFieldInsn(Opcodes.GETSTATIC, RuntimeNames.ACCESSIBLE_OWNER, "honourAccessible", "Z");
    visitInsn(Opcodes.IOR);
    visitJumpInsn(Opcodes.IFNE, nextIf); // return early only when both the flag and the argument are false
    visitInsn(Opcodes.RETURN);
    visitLabel(nextIf);
  }
}

package com.talnolio.javarebel;

/**
 * Drops any incoming "this" local variable entry and emits a single one in slot 0 instead.
 */
class ThisLocalVariableFilter extends MethodAdapter implements Opcodes {

  private Label thisScopeStart;
  private final ClassInfo ownerClass;

  public ThisLocalVariableFilter(ClassInfo ownerClass, MethodVisitor mv) {
    // This wrapper is required, because visitEnd casts mv to ReturnLabelVisitor.
    super(new ReturnLabelVisitor(mv));
    this.ownerClass = ownerClass;
  }

  public void visitCode() {
    super.visitCode();
    thisScopeStart = new Label();
    mv.visitLabel(thisScopeStart);
  }

  public void visitEnd() {
    // add "this" local variable
    if (thisScopeStart != null) {
      Label thisScopeEnd = ((ReturnLabelVisitor)mv).getReturnLabel();
      // Calls super directly, because this class's own visitLocalVariable discards "this".
      super.visitLocalVariable("this", DescriptorUtil.getType(ownerClass.type).getDescriptor(), null, thisScopeStart, thisScopeEnd, 0);
    }

    super.visitEnd();
  }

  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    if (! "this".equals(name)) {
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }

}

package com.talnolio.javarebel;

/**
 * Drops any incoming "this" local variable entry and emits a single one in slot 0 instead.
 */
class ThisLocalVariableFilter extends MethodAdapter implements Opcodes {

  private Label thisScopeStart;
  private final ClassInfo ownerClass;

  public ThisLocalVariableFilter(ClassInfo ownerClass, MethodVisitor mv) {
    // This wrapper is required, because endCode casts mv to ReturnLabelVisitor.
    super(new ReturnLabelVisitor(mv));
    this.ownerClass = ownerClass;
  }

  public void startCode() {
    super.startCode();
    thisScopeStart = new Label();
    mv.visitLabel(thisScopeStart);
  }

  public void endCode() {
    // add "this" local variable
    if (thisScopeStart != null) {
      Label thisScopeEnd = ((ReturnLabelVisitor)mv).getReturnLabel();
      // Calls super directly, because this class's own addLocalVariable discards "this".
      super.addLocalVariable("this", DescriptorUtil.getType(ownerClass.type).getDescriptor(), null, thisScopeStart, thisScopeEnd, 0);
    }

    super.endCode();
  }

  public void addLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    if (! "this".equals(name)) {
      super.addLocalVariable(name, desc, signature, start, end, index);
    }
  }

}

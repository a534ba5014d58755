package com.talnolio.javarebel;

/**
 * Redirects the base class constructor call of classes whose superclass is one of the base classes.
 */
public class ConstructorFixAdapter extends LocalShiftAdapter {

  /**
   * Only the first qualifying call is redirected; any later no-arg base-class <init> keeps its
   * owner.
   */
  private boolean fixed = false;

  public ConstructorFixAdapter(MethodVisitor mv, AbstractClassRewriter config) {
    super(mv,config);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // the first no-arg INVOKESPECIAL of the base class constructor is pointed
    // to the base class selected by the configuration
    if(!fixed &&
      (config.getSuperName().equals(RuntimeNames.BASE_CLASS) || config.getSuperName().equals(RuntimeNames.ALWAYS_REWRITE_BASE_CLASS) ||
        config.getSuperName().equals(RuntimeNames.DEFAULT_BASE_CLASS)) &&
      opcode == 183 && desc.equals("()V") && name.equals("<init>") && !owner.equals(config.getClassName()) &&
      owner.equals(RuntimeNames.BASE_CLASS))
    {
        // alwaysRewrite picks which replacement base class the call goes to.
        owner = config.alwaysRewrite ? RuntimeNames.ALWAYS_REWRITE_BASE_CLASS : RuntimeNames.DEFAULT_BASE_CLASS;
        fixed = true;
    }
    super.visitMethodInsn(opcode, owner, name, desc);
  }
}

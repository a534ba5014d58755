package com.talnolio.javarebel;

/**
 * Calls {@code MainHook.main} with the owner class and the main method's arguments.
 */
class MainMethodInjector extends ReturnOpcodeAdapter {

  final boolean takesArgs;
  final boolean isStatic;
  final MainMethodVersionVisitor owner;

  public MainMethodInjector(MainMethodVersionVisitor owner, MethodVisitor mv, boolean takesArgs, boolean isStatic) {
    super(mv);
    this.owner = owner;
    this.takesArgs = takesArgs;
    this.isStatic = isStatic;
  }

  /**
   * {@inheritDoc}
   * 
   * Writes the following prologue:
   * 
   * <pre>
   * MainHook.main(OwnerClass.class, args);
   * </pre>
   */
  @Override
  protected void onMethodStart() {
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner.className));
    if (takesArgs) {
      // An instance main has this in slot 0, so args is in slot 1.
      mv.visitVarInsn(Opcodes.ALOAD, isStatic ? 0 : 1); // load the String[] args argument
    } else {
      // no args: pass null
      mv.visitInsn(Opcodes.ACONST_NULL);
    }

    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(MainHook.class), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V",
        false);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The prologue pushes two values, the class and args or null, so max stack is at least 2.
    super.visitMaxs(Math.max(2, maxStack), maxLocals);
  }
}

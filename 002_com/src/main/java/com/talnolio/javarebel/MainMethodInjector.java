package com.talnolio.javarebel;

/**
 * Calls {@code ReloadGuard.main} with the owner class and the main method's arguments.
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
   * ReloadGuard.main(OwnerClass.class, args);
   * </pre>
   */
  @Override
  public void begin() {
    super.begin();
    mv.emitType(TypeDescriptor.getObjectType(owner.className));
    if (takesArgs) {
      // An instance main has this in slot 0, so args is in slot 1.
      mv.emitVar(Opcodes.ALOAD, isStatic ? 0 : 1); // load the String[] args argument
    } else {
      // no args: pass null
      mv.visitInsn(Opcodes.ACONST_NULL);
    }

    mv.emitInvoke(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ReloadGuard.class), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V",
        false);
  }

  @Override
  public void setMaxs(int maxStack, int maxLocals) {
    // The prologue pushes two values, the class and args or null, so max stack is at least 2.
    super.setMaxs(Math.max(2, maxStack), maxLocals);
  }
}

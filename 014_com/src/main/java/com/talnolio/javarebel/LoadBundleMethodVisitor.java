/*
 * Rewrites loadBundle so each PropertyResourceBundle(InputStream) constructor call is bracketed by
 * BundleContext.setContext(loader, newBundleName) and clearContext. A throw from the constructor
 * also clears the context before it is rethrown, and other instructions are copied as they are.
 */
package com.talnolio.javarebel;

/**
 * ASM method visitor that hooks construction of PropertyResourceBundle in {@link ResourceBundle#loadBundle(ClassLoader, String, Locale)}.
 * 
 * The method is modified so that {@link BundleContext} is populated with bundle path and classloader and cleared again.
 */
class LoadBundleMethodVisitor extends DelegatingMethodVisitor implements Opcodes {

  private Label tryStart = new Label();
  private Label handlerLabel = new Label();
  private Label endLabel = new Label();

  public LoadBundleMethodVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // The try-catch block has to be declared before its labels are visited, which is why it is
    // added here; the null type makes the handler catch any throwable.
    mv.visitTryCatchBlock(tryStart, handlerLabel, handlerLabel, null);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String methodname, String descriptor, boolean isInterface) {
    if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner)
      && "<init>".equals(methodname) && "(Ljava/io/InputStream;)V".equals(descriptor)) {

      mv.visitLabel(tryStart);

      // The two-argument setContext builds an unlocalized context, so the later lookup path is the
      // dotted name with slashes and ".properties" appended.
      mv.visitVarInsn(ALOAD, 0); // loader
      mv.visitVarInsn(ALOAD, 1); // newBundleName
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class),
        "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);
      super.visitMethodInsn(opcode, owner, methodname, descriptor, isInterface);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class),
        "clearContext", "()V", false);
      mv.visitJumpInsn(GOTO, endLabel);

      // Reached only by a throw between tryStart and this label, since the normal path jumps over
      // it to endLabel.
      mv.visitLabel(handlerLabel);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class),
        "clearContext", "()V", false);
      mv.visitInsn(ATHROW);

      mv.visitLabel(endLabel);
    } else {
      super.visitMethodInsn(opcode, owner, methodname, descriptor, isInterface);
    }
  }

}

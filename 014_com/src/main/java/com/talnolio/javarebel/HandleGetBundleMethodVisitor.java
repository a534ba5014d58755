/*
 * Rewrites handleGetBundle so each PropertyResourceBundle(InputStream) constructor call runs
 * between BundleContext.setContext and clearContext. A catch-all handler clears the context and
 * rethrows, and all other instructions pass through unchanged.
 */
package com.talnolio.javarebel;

/**
 * ASM method visitor that hooks construction of PropertyResourceBundle in {@link ResourceBundle#handleGetBundle(String, String, boolean, ClassLoader)}.
 * 
 * The method is modified so that {@link BundleContext} is populated with bundle path and classloader and cleared again.
 */
class HandleGetBundleMethodVisitor extends DelegatingMethodVisitor implements Opcodes {

  private Label tryStart = new Label();
  private Label handlerLabel = new Label();
  private Label endLabel = new Label();

  public HandleGetBundleMethodVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // A try-catch block must be declared before its labels are visited, so it is added at method
    // start; the null type catches every throwable, like a finally block.
    mv.visitTryCatchBlock(tryStart, handlerLabel, handlerLabel, null);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String methodname, String descriptor, boolean isInterface) {
    if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner)
      && "<init>".equals(methodname) && "(Ljava/io/InputStream;)V".equals(descriptor)) {

      mv.visitLabel(tryStart);

      // Slot 3 goes in as the ClassLoader argument and slots 0 and 1 as the two strings that
      // setContext concatenates; the call returns nothing, so the receiver and stream already
      // stacked for the constructor stay in place.
      mv.visitVarInsn(ALOAD, 3);
      mv.visitVarInsn(ALOAD, 0); // baseName
      mv.visitVarInsn(ALOAD, 1); // newBundle
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class),
        "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;)V", false);
      super.visitMethodInsn(opcode, owner, methodname, descriptor, isInterface);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class),
        "clearContext", "()V", false);
      mv.visitJumpInsn(GOTO, endLabel);

      // The JVM leaves only the caught throwable on the stack here, so clearing the context and
      // then ATHROW rethrows it unchanged.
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

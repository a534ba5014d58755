/*
 * Rewrites one method's bytecode so that the static startLoading call runs on entry and
 * stopLoading runs on every exit, normal or exceptional. visitCode emits the start call and opens
 * a protected range, visitInsn adds a stop call ahead of each return instruction, and visitMaxs
 * appends a catch-all handler that stops and rethrows. The two labels belong to the instance, so
 * each adapter serves a single method and visitCode must run before visitMaxs.
 */
package com.talnolio.javarebel;

/**
 * <p>
 * <code>LoadingMethodAdapter</code> calls <code>t.startLoading()</code>
 * at the start of the method and <code>t.stopLoading()</code> before
 * each return and when an exception leaves the method.
 * </p>
 * 
 * @see MethodAdapter
 * @see t
 */
public final class LoadingMethodAdapter extends MethodAdapter
  implements Opcodes  {

  private Label startLabel = new Label();
  private Label endLabel = new Label();
  
  private static Class loaderClassRef;

  public LoadingMethodAdapter(MethodVisitor ca, String classname, String methname) {
    super(ca);
  }

  public final void visitCode() {
    super.visitCode();
    mv.visitMethodInsn(INVOKESTATIC, 
      TypeDescriptor.getInternalName(((loaderClassRef != null) ? loaderClassRef : (loaderClassRef = classForName("com.talnolio.javarebel.t")))),
      "startLoading", "()V");
    // The range opens after startLoading, so an exception thrown by startLoading itself never
    // reaches the handler.
    mv.visitLabel(startLabel);
  }

  public final void visitInsn(int opcode) {
    // IRETURN through RETURN
    if (opcode >= IRETURN && opcode <= RETURN) {
      mv.visitMethodInsn(INVOKESTATIC, 
              TypeDescriptor.getInternalName(((loaderClassRef != null) ? loaderClassRef : (loaderClassRef = classForName("com.talnolio.javarebel.t")))),
              "stopLoading", "()V");
    }
    super.visitInsn(opcode);
  }

  public final void visitMaxs(int maxStack, int maxLocals) {
    // catch-all handler: stop loading and rethrow
    mv.visitLabel(endLabel);
    mv.visitMethodInsn(INVOKESTATIC, 
            TypeDescriptor.getInternalName(((loaderClassRef != null) ? loaderClassRef : (loaderClassRef = classForName("com.talnolio.javarebel.t")))),
            "stopLoading", "()V");
    mv.visitInsn(ATHROW);
    // The handler starts at endLabel, which is also the end of the range it guards, so its own
    // rethrow is not caught again; a null type catches every throwable.
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }

  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

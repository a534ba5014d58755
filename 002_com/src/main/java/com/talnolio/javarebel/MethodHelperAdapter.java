/*
 * Before each call named getParameterTypesSignature, emits a check that can skip to the call
 * unchanged. Otherwise it drops the call's operands and rebuilds them from this, the name local
 * and the Class[] local after emitConvertTypesForGetMethod. offset shifts those local indexes: 0
 * for getMethod, 3 for getMethodHelper, or 4 when its descriptor starts with (ZZZ.
 */
package com.talnolio.javarebel;

class MethodHelperAdapter extends ReturnOpcodeAdapter {
  private final int offset;

  public MethodHelperAdapter(MethodVisitor mw, String name, String desc) {
    super(mw);
    // Example: getMethodHelper(ZZZ...) gives offset 4, so the name and Class[] are read from
    // locals 5 and 6; getMethod reads locals 1 and 2.
    offset = "getMethodHelper".equals(name) ? 3 + (desc.startsWith("(ZZZ") ? 1 : 0) : 0;
  }

  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf) {
    if ("getParameterTypesSignature".equals(name)) {
      boolean full = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/String;".equals(desc);
      Label end = new Label();
      
      // updated state check:
      BeforeReloadEmitter.emitBeforeReload(mv);
      mv.visitJumpInsn(Opcodes.IFNE, end);
      // With a non-zero offset, a non-zero int in local 2 also skips the rewrite, leaving the
      // original operands in place.
      if (offset > 0) {
        mv.visitVarInsn(Opcodes.ILOAD, 2);
        mv.visitJumpInsn(Opcodes.IFNE, end);
      }
      
      // The full (String, Class[]) form drops one operand, the other form two. Both paths must
      // reach end with the same stack layout for the call.
      mv.visitInsn(Opcodes.POP);
      if (!full) {
        mv.visitInsn(Opcodes.POP); 
      }
      
      // canonize types:
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1 + offset);
      mv.visitVarInsn(Opcodes.ALOAD, 2 + offset); // Class[]
      ClassReflectionForwarding.emitConvertTypesForGetMethod(mv);
      mv.visitInsn(Opcodes.DUP);
      // The converted array is also written back to its local, so later code in the method sees it
      // rather than the original.
      mv.visitVarInsn(Opcodes.ASTORE, 2 + offset); // Class[]
      if (!full) {
        mv.visitLdcInsn(""); // empty String
      }
      mv.visitLabel(end);
    }
    mv.visitMethodInsn(opcode, cl, name, desc, itf);
  }
}

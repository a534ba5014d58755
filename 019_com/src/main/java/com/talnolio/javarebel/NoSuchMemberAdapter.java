/*
 * Adds one of two behaviors to a member lookup, chosen by checksPrefix. Single lookups throw
 * NoSuchFieldException or NoSuchMethodException when the requested name starts with _jr$, so a
 * lookup of a field such as _jr$def fails. Bulk lookups instead run their returned array through
 * the field or method filter.
 */
package com.talnolio.javarebel;

class NoSuchMemberAdapter extends ForwardingMethodAdapter {
  private final boolean isField;
  private final boolean checksPrefix;

  public NoSuchMemberAdapter(MethodVisitor next, int access, String name, String signature, AbstractClassRewriter outer, boolean isField, boolean checksPrefix) {
    super(next, access, name, signature, outer);
    this.isField = isField;
    this.checksPrefix = checksPrefix;
  }

  @Override
  protected void afterVisitCode() {
    if (checksPrefix) {
      Label end = new Label();
      // Local 1 is used as the requested name. For example, "_jr$isRel" matches and throws, while
      // "size" jumps to end.
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitLdcInsn("_jr$");
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      mv.visitJumpInsn(Opcodes.IFEQ, end);

      String className = isField ? "java/lang/NoSuchFieldException" : "java/lang/NoSuchMethodException";
      mv.visitTypeInsn(Opcodes.NEW, className);
      mv.visitInsn(Opcodes.DUP);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // The exception is built with the requested name as its message.
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "<init>", "(Ljava/lang/String;)V");
      mv.visitInsn(Opcodes.ATHROW);
      mv.visitLabel(end);
    }
  }

  protected void onExitInsn(int opcode) {
    // Only ARETURN exits are filtered, and only when checksPrefix is false. isField picks the
    // field filter, otherwise the method filter is used.
    if (!checksPrefix && opcode == Opcodes.ARETURN) {
      if (isField) {
        FilterMethodEmitter.emitFilterReloadFields(mv);
      } else {
        FilterMethodEmitter.emitFilterReloadMethods(mv);
      }
    }
  }
}

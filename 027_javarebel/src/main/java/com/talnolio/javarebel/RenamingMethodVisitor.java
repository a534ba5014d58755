/*
 * Passes each instruction to the wrapped visitor, renaming the internal name searched for by the
 * RenamingClassAdapter to its replacement. A type operand is replaced only on an exact match.
 * Field and method instructions swap a matching owner, and their descriptor goes through
 * replaceInDesc whether or not the owner matched.
 */
package com.talnolio.javarebel;

/**
 * Method adapter that replaces references to the searched type name
 * with the replacement in type, field and method instructions.
 */
final class RenamingMethodVisitor extends MethodAdapter {
  private final RenamingClassAdapter context;

  public RenamingMethodVisitor(RenamingClassAdapter ca, MethodVisitor ca2) {
    super(ca2);
    this.context = ca;
  }

  public final void visitTypeInsn(int opcode, String type) {
    if (context.searchText.equals(type)) {
      type = context.replacement;
    }
    mv.visitTypeInsn(opcode, type);
  }

  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (context.searchText.equals(owner)) {
      mv.visitFieldInsn(opcode, context.replacement, name, context.replaceInDesc(desc));
    } else {
      mv.visitFieldInsn(opcode, owner, name, context.replaceInDesc(desc));
    }
  }

  public final void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (context.searchText.equals(owner)) {
      mv.visitMethodInsn(opcode, context.replacement, name, context.replaceInDesc(desc));
    } else {
      mv.visitMethodInsn(opcode, owner, name, context.replaceInDesc(desc));
    }
  }
}

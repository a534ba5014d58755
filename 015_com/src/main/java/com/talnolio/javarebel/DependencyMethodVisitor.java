/*
 * During the dependency walk, sets the owner class of each field and method instruction on the
 * shared DependencyRemapper for the length of that instruction's remapping, then clears it. This
 * lets the remapper load referenced types through the owner's class loader.
 */
package com.talnolio.javarebel;

class DependencyMethodVisitor extends MethodVisitorBase {
  final TypeDependencyVisitor owner;

  DependencyMethodVisitor(TypeDependencyVisitor owner, int api, MethodVisitor mv, NameRemapper ra) {
    super(api, mv, ra);
    this.owner = owner;
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
    this.owner.remapper.parentClass = owner;
    super.visitFieldInsn(opcode, owner, name, descriptor);
    this.owner.remapper.parentClass = null;
  }

  @Override
  public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
      final boolean isInterface) {
    this.owner.remapper.parentClass = owner;
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    this.owner.remapper.parentClass = null;
  }
}

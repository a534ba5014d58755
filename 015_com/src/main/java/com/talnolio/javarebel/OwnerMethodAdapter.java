/*
 * Publishes the owner of each field and method instruction as the shared visitor's currentName for
 * the length of that visit, so DependencyLoadingVisitor resolves names met there through the
 * owner's loader.
 */
package com.talnolio.javarebel;

class OwnerMethodAdapter extends MethodVisitorBase {

  final DependencyClassAdapter owner;

  OwnerMethodAdapter(DependencyClassAdapter owner, int api, MethodVisitor mv, NameMapper delegate) {
    super(api, mv, delegate);
    this.owner = owner;
  }

  @Override
  public void visitFieldInsn(int access, String owner_1, String name, String descriptor) {
    owner.state.currentName = owner_1;

    super.visitFieldInsn(access, owner_1, name, descriptor);

    // Reset so names outside instructions use the group's own loader.
    owner.state.currentName = null;
  }

  @Override
  public void visitMethodInsn(int access, String owner_1, String name, String descriptor, boolean isInterface) {
    owner.state.currentName = owner_1;

    super.visitMethodInsn(access, owner_1, name, descriptor, isInterface);

    owner.state.currentName = null;
  }
}

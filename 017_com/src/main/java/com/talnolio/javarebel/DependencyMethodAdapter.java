/*
 * Passes every field and method instruction through unchanged after asking the owning
 * DependencyClassAdapter to check the instruction's owner class. A reset dependency therefore
 * stops the scan at its first reference.
 */
package com.talnolio.javarebel;

class DependencyMethodAdapter extends MethodAdapter implements Opcodes {

  final DependencyClassAdapter owner;

  public DependencyMethodAdapter(DependencyClassAdapter owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // check if the dependency has been reloaded
    DependencyClassAdapter.checkDependencyOf(this.owner, owner);
    
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // check if the dependency has been reloaded
    DependencyClassAdapter.checkDependencyOf(this.owner, owner);
    
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}

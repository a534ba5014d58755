/*
 * Constructor visitor for lambda classes that retargets every invokespecial on Object, whatever
 * its name, to the versioned base that LambdaClassAdapter.visit sets as superclass.
 */
package com.talnolio.javarebel;

class ConstructorSuperRedirector extends ReturnOpcodeAdapter {

  final LambdaClassAdapter adapter;

  ConstructorSuperRedirector(LambdaClassAdapter adapter, MethodVisitor mv) {
    super(mv);
    this.adapter = adapter;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == Opcodes.INVOKESPECIAL && owner.equals(ClassSetHolder.OBJECT_NAME)) {
      owner = ClassSetHolder.VERSIONED_BASE_NAME;
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}

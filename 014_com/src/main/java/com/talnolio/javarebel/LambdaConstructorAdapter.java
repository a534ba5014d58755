/*
 * Retargets each INVOKESPECIAL on ClassNameConstants.objectName to rebelTypeName, matching the
 * superclass that LambdaClassVisitor.visit writes. A constructor may only invoke its own class's
 * or its direct superclass's constructor.
 */
package com.talnolio.javarebel;

class LambdaConstructorAdapter extends ExitAwareMethodAdapter {
  final LambdaClassVisitor owner;

  LambdaConstructorAdapter(LambdaClassVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == Opcodes.INVOKESPECIAL && owner.equals(ClassNameConstants.objectName)) {
      owner = ClassNameConstants.rebelTypeName;
    }
    
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}

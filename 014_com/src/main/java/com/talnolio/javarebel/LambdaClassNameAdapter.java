/*
 * Before every PUTFIELD to a field named lambdaClassName, whatever its owner, loads
 * this.targetClass and adds the code StaticHookCalls.emitFixName writes.
 */
package com.talnolio.javarebel;

class LambdaClassNameAdapter extends ExitAwareMethodAdapter {
  final LambdaMetafactoryClassVisitor owner;

  LambdaClassNameAdapter(LambdaMetafactoryClassVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (opcode == Opcodes.PUTFIELD && name.equals("lambdaClassName")) {
      // The stack holds the object and the new value here, and the PUTFIELD at the end still needs
      // exactly those two on top.
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass",
          ClassNameConstants.classDescriptor);

      StaticHookCalls.emitFixName(mv);
    }

    super.visitFieldInsn(opcode, owner, name, desc);
  }
}

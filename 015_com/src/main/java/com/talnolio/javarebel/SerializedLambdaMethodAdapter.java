/*
 * Inserts a LambdaHelper call before each ARETURN of a listed getter, choosing the helper by which
 * owner set holds the method name. All other instructions and methods pass through unchanged.
 */
package com.talnolio.javarebel;

class SerializedLambdaMethodAdapter extends MethodVisitor {
  final String methodName;
  final SerializedLambdaClassVisitor owner;

  SerializedLambdaMethodAdapter(SerializedLambdaClassVisitor cv, int api, MethodVisitor mv, String methodName) {
    super(api, mv);
    this.owner = cv;
    this.methodName = methodName;
  }

  @Override
  public void visitInsn(int opcode) {
    // Each ARETURN gets the call, so a getter with several returns is handled at every exit,
    // acting on the value at the top of the stack.
    if (opcode == Opcodes.ARETURN) {
      if (owner.classGetters.contains(methodName)) {
        LambdaHelper.emitStripVersionedType(mv);
      }
      else if (owner.signatureGetters.contains(methodName)) {
        LambdaHelper.emitStripVersionedDesc(mv);
      }
    }
    super.visitInsn(opcode);
  }
}

/*
 * For a method whose name is in one of the adapter's sets, inserts the matching post-processing
 * before each ARETURN, so the reference is transformed on the stack before it leaves. Other
 * opcodes and other methods pass through unchanged.
 */
package com.talnolio.javarebel;

class SerializedLambdaGetterRewriter extends DelegatingMethodVisitor {

  final String methodName;
  final SerializedLambdaAdapter adapter;

  SerializedLambdaGetterRewriter(SerializedLambdaAdapter adapter, MethodVisitor mv, String methodName) {
    super(mv);
    this.adapter = adapter;
    this.methodName = methodName;
  }

  @Override
  public void visitInsn(int opcode) {
    // post-process the value returned by these getters
    if (opcode == Opcodes.ARETURN) {
      if (adapter.arraysMethods.contains(methodName)) {
        CustomLookupEmitter.emitStripVersionedType(mv);
      } else if (adapter.signatureMethods.contains(methodName)) {
        CustomLookupEmitter.emitStripVersionedDesc(mv);
      }
    }

    super.visitInsn(opcode);
  }

}

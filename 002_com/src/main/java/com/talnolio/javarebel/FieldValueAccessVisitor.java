/*
 * Method adapter that, at the start of the wrapped method, replaces local slot 1 with the result
 * of the emitted forceStateMigrate call.
 */
package com.talnolio.javarebel;

class FieldValueAccessVisitor extends ReturnOpcodeAdapter {

  final FieldReflectorAdapter owner;

  FieldValueAccessVisitor(FieldReflectorAdapter owner, MethodVisitor emitter) {
    super(emitter);
    this.owner = owner;
  }

  @Override
  protected void onMethodStart() {
    // local 1 = forceStateMigrate(local 1, true)
    visitVarInsn(Opcodes.ALOAD, 1);
    visitInsn(Opcodes.ICONST_1);

    // The call is written straight to mv, between the pushed slot-1 value plus true and the store
    // back.
    FieldStateEmitter.emitForceStateMigrate(mv);

    visitVarInsn(Opcodes.ASTORE, 1);
  }
}

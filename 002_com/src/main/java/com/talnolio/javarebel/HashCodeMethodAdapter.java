/*
 * At the start of the wrapped method, passes this and the constant 1 to emitForceStateMigrate and
 * stores the result in local 0. The body then runs on that object.
 */
package com.talnolio.javarebel;

class HashCodeMethodAdapter extends ReturnOpcodeAdapter {
  final FastPathDeepCopyAdapter owner;
  
  HashCodeMethodAdapter(FastPathDeepCopyAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void onMethodStart() {   
    visitVarInsn(Opcodes.ALOAD, 0);
    visitInsn(Opcodes.ICONST_1);
    FieldStateEmitter.emitForceStateMigrate(mv);
    visitVarInsn(Opcodes.ASTORE, 0);
  }
}

package com.talnolio.javarebel;

class NewInstanceAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  NewInstanceAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void onMethodStart() {
    // Before the body runs, the receiver is passed to the initialization check.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    MethodAccessorForwarding.emitEnsureInitialized(mv); 
  }
}

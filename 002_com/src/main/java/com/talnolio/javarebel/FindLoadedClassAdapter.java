/*
 * At the start of findLoadedClass, passes local 0 through emitGetOriginClassLoader and stores the
 * result back. The rest of the method then uses that loader.
 */
package com.talnolio.javarebel;

class FindLoadedClassAdapter extends ReturnOpcodeAdapter {
  final ClassLoaderClassAdapter owner;
  
  FindLoadedClassAdapter(ClassLoaderClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void onMethodStart() {
    visitVarInsn(Opcodes.ALOAD, 0);
    ClassReflectionForwarding.emitGetOriginClassLoader(mv);
    visitVarInsn(Opcodes.ASTORE, 0);
    super.onMethodStart();
  }
}

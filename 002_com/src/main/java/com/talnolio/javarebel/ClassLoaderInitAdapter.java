/*
 * Before each plain RETURN of a class loader constructor, emits a test of VmBooted.booted. Only
 * when it is true does it pass this loader to
 * CustomLoaderRegistrar.checkAndRegisterCustomClassLoader. Other return opcodes pass through
 * unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

class ClassLoaderInitAdapter extends ReturnOpcodeAdapter {
  final ClassLoaderClassAdapter owner;
  
  ClassLoaderInitAdapter(ClassLoaderClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void emitReturnOpcode(int opcode) {
    if (opcode == Opcodes.RETURN) {
      Label noBooted = new Label();
      visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
      // IFEQ jumps straight to the return while booted is false, so loaders constructed before
      // that flag is set are not registered here.
      visitJumpInsn(Opcodes.IFEQ, noBooted);
      // cl
      visitVarInsn(Opcodes.ALOAD, 0);
      // checkAndRegisterCustomClassLoader(cl)
      visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(com.talnolio.reload.CustomLoaderRegistrar.class), "checkAndRegisterCustomClassLoader", "(Ljava/lang/ClassLoader;)V", false);
      
      visitLabel(noBooted);
    }
    super.emitReturnOpcode(opcode);
  }
  
}
